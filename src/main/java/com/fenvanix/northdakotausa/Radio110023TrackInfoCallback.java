package com.fenvanix.northdakotausa;

final class Radio110023TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio110023 this$0;

    Radio110023TrackInfoCallback(Radio110023 radio110023, AudioItem item) {
        this.this$0 = radio110023;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the finished lookup is cleared before the new values are set.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields become empty strings so the details of an earlier
            // track are not shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // A new result is shown from the top, so the scroll offset is reset before dialog 2 opens.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
