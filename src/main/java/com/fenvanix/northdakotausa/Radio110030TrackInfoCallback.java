/*
 * Fills the radio's info fields when a track info lookup returns, taking title and description
 * from the item and artist, album and year from the info, then shows dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110030TrackInfoCallback implements TrackInfoCallback {
	final Radio110030 radio;
	final AudioItem item;

	Radio110030TrackInfoCallback(final Radio110030 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.infoTitle = this.item.title;
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoYear = info.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = this.item.description;
		radio.infoScrollY = 0;
		radio.showingInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
