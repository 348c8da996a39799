package com.fenvanix.northdakotausa;

// Listener for live stream info; results are shown through the track info display
final class Radio110028StreamListener implements StreamInfoTask.Listener
{
	final Radio110028 radio;
	final AudioItem item;

	 Radio110028StreamListener (Radio110028 radio, AudioItem item)
	{
	    this.radio = radio;
	    this.item = item;
	}
	
	@Override
	public final void onStreamInfo (StreamInfo info)
	{
		radio.showTrackInfo (item, info);
	}

	@Override
	public final void onError (String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the url in lastBadHtml; other codes drop it.
		if (errorCode == StreamInfoTask.ERROR_HTTP_STATUS || errorCode == StreamInfoTask.ERROR_BAD_RESPONSE)
			radio.lastBadHtml = url;
	}
}
