/*
 * Forwards a StreamInfoTask outcome to Radio110022. Success goes to onTrackInfoFetched with the
 * captured item. Only an HTTP-status or bad-response error stores its string in lastBadHtml.
 */
package com.fenvanix.northdakotausa;

final class Radio110022StreamListener implements StreamInfoTask.Listener {
	
	final AudioItem item;
	final Radio110022 radio;
	
	Radio110022StreamListener(Radio110022 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.radio.onTrackInfoFetched(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case StreamInfoTask.ERROR_HTTP_STATUS:
			case StreamInfoTask.ERROR_BAD_RESPONSE:
				radio.lastBadHtml = html;
		}
	}
}
