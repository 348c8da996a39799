/*
 * Receives a stream info lookup's result for one item: success passes the stream info to the
 * radio's showTrackInfo, while an error stores the URL only for two error codes.
 */
package com.fenvanix.northdakotausa;

final class Radio110030StreamListener implements StreamInfoTask.Listener {
	final Radio110030 radio;
	final AudioItem item;
	Radio110030StreamListener(Radio110030 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// only these error codes keep the url
		switch (errorCode) {
		case StreamInfoTask.ERROR_HTTP_STATUS:
		case StreamInfoTask.ERROR_BAD_RESPONSE:
			this.radio.lastBadHtml = url;
			break;
		// Any other error code leaves lastBadHtml as it was, so a URL stored earlier survives.
		default:
			break;
		}

	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

}
