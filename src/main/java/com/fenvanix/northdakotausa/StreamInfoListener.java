/*
 * Handles stream-info results for one item on behalf of the radio activity. A result is passed to
 * showTrackInfo together with that item. On an HTTP-status or bad-response error the failing URL
 * is stored in lastBadHtml, and every other error code is ignored.
 */
package com.fenvanix.northdakotausa;

final class StreamInfoListener implements StreamInfoTask.Listener
{
	StreamInfoListener(final Radio110027 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	

	@Override
	public final void onError(final String url, final int errorCode) {
        // Only these two error codes keep the returned response text.
        switch (errorCode) {
			case StreamInfoTask.ERROR_HTTP_STATUS: {
				radio.lastBadHtml = url;
			} break;

			case StreamInfoTask.ERROR_BAD_RESPONSE: {
				radio.lastBadHtml = url;
			} break;

			default:
			break;
        }
	}

	@Override
    public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	final Radio110027 radio;
	final AudioItem item;
}
