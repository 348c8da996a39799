/*
 * Sends a StreamInfoTask result for the captured item to Radio110032.showTrackInfo. A failure can
 * only change the screen's lastBadHtml field, and every other status leaves the screen untouched.
 */
package com.fenvanix.northdakotausa;

final class Radio110032StreamListener implements StreamInfoTask.Listener {
    final Radio110032 radio;
    final AudioItem item;

    Radio110032StreamListener(final Radio110032 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onStreamInfo(StreamInfo result) {
    	radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Remember the URL only for these two failure statuses
		switch (status) {
		case StreamInfoTask.ERROR_HTTP_STATUS:
		case StreamInfoTask.ERROR_BAD_RESPONSE:
			radio.lastBadHtml = url;
			break;
		}
	}
}
