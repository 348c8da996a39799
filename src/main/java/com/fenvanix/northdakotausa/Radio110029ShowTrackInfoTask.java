/*
 * Fallback that shows the item's own title and description in dialog 2 with artist, album, year
 * and shoutcast blank, after removing dialog 3 and clearing the owner's lookup task and pending
 * item.
 */
package com.fenvanix.northdakotausa;

final class Radio110029ShowTrackInfoTask implements Runnable {
	final Radio110029 owner;
	final AudioItem item;

	Radio110029ShowTrackInfoTask(Radio110029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
