/*
 * Applies a track info lookup to Radio110032. It closes dialog 3 and drops the finished task.
 * Title and description come from the item, and artist, album and year from the result. It then
 * clears the Shoutcast text and opens dialog 2 from the top.
 */
package com.fenvanix.northdakotausa;

final class Radio110032TrackInfoCallback implements TrackInfoCallback {
    final Radio110032 radio;
    final AudioItem item;

    Radio110032TrackInfoCallback(final Radio110032 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// If the report was good
		if (null != trackInfo) {
			// Set those values
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks the three lookup fields, leaving only the item's title and
			// description.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The pending item is cleared just before the dialog opens, after every field is set.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
