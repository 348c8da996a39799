package com.fenvanix.northdakotausa;

/**
 * Shows the item's own title and description with artist, album and year blank.
 */
final class Radio110022$17 implements Runnable {
	
	final AudioItem item;
	final Radio110022 radio;
	
	Radio110022$17(Radio110022 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio110022.resetTrackInfo(radio);
		// Views are refreshed right after the reset, before the new fields are assigned.
		Radio110022.refreshTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist =
		radio.trackInfoAlbum = 
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio110022.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
