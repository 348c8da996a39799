/*
 * Opens dialog 2 for an item whose info needs no lookup: the item's title and description fill the
 * fields, and the rest are blanked.
 */
package com.fenvanix.northdakotausa;

final class Radio110024ShowTrackInfoTask
       implements Runnable {

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	radio.currentTrackTask = null;
    	radio.pendingItem = null;
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	// The scroll offset is reset to 0 so the new content shows from the top.
    	radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }

    Radio110024ShowTrackInfoTask(Radio110024 radio, AudioItem ai) {
        this.radio = radio;
        item = ai;
    }

    final Radio110024 radio;
    final AudioItem item;

}
