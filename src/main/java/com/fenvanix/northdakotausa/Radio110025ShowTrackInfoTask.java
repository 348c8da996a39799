/*
 * Shows dialog 2 for the given item using only its own title and description, with artist, album,
 * year and shoutcast blank.
 */
package com.fenvanix.northdakotausa;

final class Radio110025ShowTrackInfoTask implements Runnable {
	final Radio110025 radio;
	final AudioItem item;
	
	Radio110025ShowTrackInfoTask(Radio110025 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The lookup task and pending track are cleared before the fields are filled.
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
