/*
 * Connects a StreamInfoTask to Radio110021 for one AudioItem captured at construction. A
 * successful lookup goes to showTrackInfo with that item. An HTTP-status or bad-response error
 * leaves the string passed with it in the screen's lastBadHtml.
 */
package com.fenvanix.northdakotausa;

final class Radio110021StreamListener implements StreamInfoTask.Listener {
    final Radio110021 outer;
    final AudioItem item;

    Radio110021StreamListener(Radio110021 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the received HTML
        switch(errorCode) {
        case StreamInfoTask.ERROR_HTTP_STATUS:
        case StreamInfoTask.ERROR_BAD_RESPONSE:   
			this.outer.lastBadHtml = html;    	
        	break;
        default:
        	break;
        }
    }
}
