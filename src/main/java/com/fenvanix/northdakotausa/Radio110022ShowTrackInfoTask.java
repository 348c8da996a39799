/*
 * Runnable that shows dialog 2 for an item with no lookup data. Title and description come from
 * the item, artist, album, year and Shoutcast are blank, and the scroll offset starts at 0.
 */
package com.fenvanix.northdakotausa;

final class Radio110022ShowTrackInfoTask implements Runnable {
	
	final AudioItem item;
	final Radio110022 radio;
	
	Radio110022ShowTrackInfoTask(Radio110022 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		// The lookup and its item are cleared before the new fields are assigned.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// The chained assignment gives all three fields the same empty string.
		radio.trackInfoArtist =
		radio.trackInfoAlbum = 
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
