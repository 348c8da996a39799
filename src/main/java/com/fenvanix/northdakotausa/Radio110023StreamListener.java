/*
 * Routes a StreamInfoTask result for one captured item to Radio110023.showTrackInfo. On failure,
 * only the HTTP-status and bad-response codes store the passed string in lastBadHtml; any other
 * code is ignored.
 */
package com.fenvanix.northdakotausa;

final class Radio110023StreamListener implements StreamInfoTask.Listener {
    final AudioItem item;
    final Radio110023 radio;

    Radio110023StreamListener(Radio110023 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == StreamInfoTask.ERROR_HTTP_STATUS || responseCode == StreamInfoTask.ERROR_BAD_RESPONSE) {
            this.radio.lastBadHtml = html;
        }
    }
}
