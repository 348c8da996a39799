/*
 * Receives a lookup result for one item, copies it into the owner's track info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or become empty when it is null.
 */
package com.fenvanix.northdakotausa;

final class Radio110029TrackInfoCallback implements TrackInfoCallback {
	final Radio110029 owner;
	final AudioItem item;

	Radio110029TrackInfoCallback(Radio110029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// This runs after the fields are filled and the flag is set, just before dialog 2 is
		// shown.
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
