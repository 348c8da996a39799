package com.fenvanix.northdakotausa;

final class Radio110025TrackInfoCallback implements TrackInfoCallback {
	final Radio110025 radio;
	final AudioItem item;
	
	Radio110025TrackInfoCallback(Radio110025 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2. An empty or missing tag title falls back to the item title. With
	 * a null trackinfo, artist, album and year are blank, so only title and description show. The
	 * Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = trackinfo != null && trackinfo.title.length() > 0 ? trackinfo.title : item.title;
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
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
