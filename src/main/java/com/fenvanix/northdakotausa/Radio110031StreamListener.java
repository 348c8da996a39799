package com.fenvanix.northdakotausa;

/**
 * Bound to one AudioItem. A finished download shows track info for that item.
 */
final class Radio110031StreamListener implements StreamInfoTask.Listener
{
    final Radio110031 radio;
    final AudioItem item; // capture final variable in anonymous class for reference

    Radio110031StreamListener(Radio110031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other errors are
        // dropped.
        if (errorCode == StreamInfoTask.ERROR_HTTP_STATUS || errorCode == StreamInfoTask.ERROR_BAD_RESPONSE) this.radio.lastBadHtml = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo downloadResult)
    {
        this.radio.showTrackInfo(this.item, downloadResult);
    }
}
