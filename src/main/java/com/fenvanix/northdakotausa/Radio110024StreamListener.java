/*
 * Sends StreamInfoTask results to Radio110024 for the AudioItem given at construction; success
 * goes to showTrackInfo, and some errors keep their text.
 */
package com.fenvanix.northdakotausa;

final class Radio110024StreamListener
       implements StreamInfoTask.Listener {

    Radio110024StreamListener(Radio110024 radio, AudioItem ai) {
        this.radio = radio;
        item = ai;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
    	// Passes the captured item, not whatever item is current when the result arrives.
    	radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String err, int errCode) {
      // Only error codes -1 and -3 keep the error text; all other errors are ignored.
      if ((errCode == StreamInfoTask.ERROR_BAD_RESPONSE) || (errCode == StreamInfoTask.ERROR_HTTP_STATUS)) {
        radio.lastBadHtml = err;
      }
    }

    final Radio110024 radio;
    final AudioItem item;

}
