package com.fenvanix.northdakotausa;

final class Radio110023StreamListener implements StreamInfoTask.Listener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio110023 this$0;

    Radio110023StreamListener(Radio110023 radio110023, AudioItem item) {
        this.this$0 = radio110023;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Uses the item captured when this listener was created, not whatever item is current now.
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML. Other errors leave lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
