package com.fenvanix.northdakotausa;

/**
 * Listener that passes stream information for a track on to the activity.
 */
final class TrackStreamListener implements StreamInfoTask.Listener {
    final Radio110035 radio;
    final AudioItem item;

    TrackStreamListener(Radio110035 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Passes the received StreamInfo for the item on to the activity.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    /**
     * For response codes -3 and -1, keeps the given text on the activity.
     */
    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 store url in lastBadHtml. Other codes are ignored.
        if (responseCode == StreamInfoTask.ERROR_HTTP_STATUS ||
            responseCode == StreamInfoTask.ERROR_BAD_RESPONSE) {

            radio.lastBadHtml = url;
        }
    }
}
