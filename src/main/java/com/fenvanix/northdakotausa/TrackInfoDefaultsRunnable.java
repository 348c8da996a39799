package com.fenvanix.northdakotausa;

/**
 * Runnable that shows track info for an item without any fetched details.
 */
final class TrackInfoDefaultsRunnable implements Runnable {
    final Radio110035 radio;
    final AudioItem item;

    TrackInfoDefaultsRunnable (Radio110035 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrack = null;

        // Only the title and description come from the item. Every other field is emptied, and the
        // dialog starts at the top.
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
