package com.fenvanix.northdakotausa;

final class Radio110023ShowTrackInfoTask implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio110023 this$0;

    Radio110023ShowTrackInfoTask(Radio110023 radio110023, AudioItem item) {
        this.this$0 = radio110023;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Artist, album, year and shoutcast are
        // left blank because nothing was looked up.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
