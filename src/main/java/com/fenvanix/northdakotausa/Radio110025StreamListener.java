package com.fenvanix.northdakotausa;

final class Radio110025StreamListener implements StreamInfoTask.Listener {
	final Radio110025 radio;
	final AudioItem val$item;
	
	Radio110025StreamListener(Radio110025 radio1, AudioItem audioitem) {
		radio = radio1;
		val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		radio.showTrackInfo(val$item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in radio.lastBadHtml; all other codes are
		// ignored.
		if (i != -3 && i != -1)
			return;
		radio.lastBadHtml = s;
	}
}
