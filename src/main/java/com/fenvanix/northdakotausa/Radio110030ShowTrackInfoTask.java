/*
 * Runnable that shows an item's info from its own title and description only, blanking artist,
 * album, year and shoutcast, clearing the pending metadata task and item, then showing dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110030ShowTrackInfoTask implements Runnable {
	final Radio110030 radio;
	final AudioItem item;
	Radio110030ShowTrackInfoTask(Radio110030 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.infoTitle = this.item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = this.item.description;
		radio.infoScrollY = 0;
		radio.showingInfo = true;
		radio.showDialog(2);
	}
}
