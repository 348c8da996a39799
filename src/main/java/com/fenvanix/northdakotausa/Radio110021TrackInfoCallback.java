/*
 * Applies a finished track info lookup to its Radio110021 screen. It closes dialog 3 and clears
 * the pending task and item. It copies the item's title and description, and the lookup's artist,
 * album and year, into the screen's fields, then opens dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110021TrackInfoCallback implements TrackInfoCallback {
    final Radio110021 outer;
    final AudioItem item;

    Radio110021TrackInfoCallback(Radio110021 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            // A null result blanks these three fields, so only the item's own title and
            // description have text.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The fields are filled before showDialog, so the dialog shows this
        // item's values.
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        // Each new result starts at the top instead of at the offset of an earlier one.
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
