/*
 * Applies a track info lookup result to Radio110022 and opens dialog 2. Title and description
 * always come from the item. Artist, album and year come from the result, or are empty strings
 * when it is null.
 */
package com.fenvanix.northdakotausa;

final class Radio110022TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio110022 radio;
	
	Radio110022TrackInfoCallback(Radio110022 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) { 
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist =
			radio.trackInfoAlbum = 
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The item is cleared only after every field is set.
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
