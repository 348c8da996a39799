package com.fenvanix.northdakotausa;

final class Radio110025$16 implements TrackInfoCallback {
	final Radio110025 radio;
	final AudioItem val$item;
	
	Radio110025$16(Radio110025 radio1, AudioItem audioitem) {
		radio = radio1;
		val$item = audioitem;
	}

	/**
	 * Swaps dialog 3 for dialog 2. With a null trackinfo, artist, album and year are blank, so
	 * only title and description show. The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio110025.updateTrackInfoViews(radio);
		radio.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		Radio110025.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		Radio110025.clearTrackInfo(radio);
		radio.showDialog(2);
	}
}
