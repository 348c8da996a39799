/*
 * Passes a stream lookup result for the captured item to Radio110025.showTrackInfo. The early
 * return in onError means only HTTP-status and bad-response errors overwrite lastBadHtml.
 */
package com.fenvanix.northdakotausa;

final class Radio110025StreamListener implements StreamInfoTask.Listener {
	final Radio110025 radio;
	final AudioItem item;
	
	Radio110025StreamListener(Radio110025 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != StreamInfoTask.ERROR_HTTP_STATUS && errorCode != StreamInfoTask.ERROR_BAD_RESPONSE)
			return;
		radio.lastBadHtml = html;
	}
}
