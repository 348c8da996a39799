package com.fenvanix.northdakotausa;

/**
 * Callback that shows the received TrackInfo for an item.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio110035 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio110035 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown with the result.
        radio.removeDialog(3);

        // The lookup is finished; the fields are filled, the dialog starts at the top and the
        // pending item is used up.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
