package com.fenvanix.northdakotausa;

/**
 * Routes StreamInfoTask results for one AudioItem to the radio. Each kept error overwrites
 * lastBadHtml.
 */
final class Radio110030StreamListener implements StreamInfoTask.Listener {
	final Radio110030 radio;
	final AudioItem item;
	Radio110030StreamListener(Radio110030 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int action) {
		// only these error codes keep the returned HTML
		switch (action) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		default:
			break;
		}

	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

}
