/*
 * Closes dialog 3, clears the screen's pending lookup, fills the info fields from the item's title
 * and description only, and opens dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110021ShowTrackInfoTask implements Runnable {
    final Radio110021 outer;
    final AudioItem item;

    Radio110021ShowTrackInfoTask(Radio110021 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        // Blanked so that tag fields left over from an earlier track are not shown with this one.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
