package com.fenvanix.northdakotausa;

final class Radio110030TrackInfoCallback implements TrackInfoCallback {
	final Radio110030 radio;
	final AudioItem item;

	Radio110030TrackInfoCallback(final Radio110030 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null info still opens dialog 2, with the item's title and description and a blank artist,
	 * album and year.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		final Radio110030 radio = this.radio;
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		radio.trackInfoTitle = this.item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, even when info is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoMenu();
		radio.showDialog(2);
	}
}
