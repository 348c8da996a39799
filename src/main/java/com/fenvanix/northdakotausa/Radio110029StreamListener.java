/*
 * Connects a StreamInfoTask to Radio110029 for one captured item. A successful result goes to
 * showTrackInfo, and onError can record a failure in the screen's lastBadHtml field.
 */
package com.fenvanix.northdakotausa;

final class Radio110029StreamListener implements StreamInfoTask.Listener {
	final Radio110029 owner;
	final AudioItem item;

	Radio110029StreamListener(Radio110029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url. All other codes are ignored.
		switch (errorCode) {
		case StreamInfoTask.ERROR_HTTP_STATUS:
		case StreamInfoTask.ERROR_BAD_RESPONSE:
			owner.lastBadHtml = url;
			break;
		}
	}
}
