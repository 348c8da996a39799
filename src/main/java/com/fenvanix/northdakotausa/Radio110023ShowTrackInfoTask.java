/*
 * Runnable that closes dialog 3, clears the screen's finished task and pending item, and opens
 * dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * blank, and the scroll offset starts at 0.
 */
package com.fenvanix.northdakotausa;

final class Radio110023ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Radio110023 radio;

    Radio110023ShowTrackInfoTask(Radio110023 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
