/*
 * Listener bound to one item. A stream info result goes with that item to the radio's
 * showTrackInfo, and an error may record its url.
 */
package com.fenvanix.northdakotausa;

final class Radio110033StreamListener
implements StreamInfoTask.Listener
{
    final Radio110033 radio;
    final AudioItem audioItem;

    Radio110033StreamListener(Radio110033 radio, AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo){
        radio.showTrackInfo(audioItem, streaminfo);
    }

    @Override
    public final void onError(String url, int status){
        // Codes -1 and -3 keep the returned text in lastBadHtml. Every other code is ignored.
        switch(status){
            // Listing default first does not change matching; only statuses not named by a case
            // land here.
            default:
                break;

            case StreamInfoTask.ERROR_BAD_RESPONSE: 
            case StreamInfoTask.ERROR_HTTP_STATUS: 
                radio.lastBadHtml = url;
                break;
        }
    }
}
