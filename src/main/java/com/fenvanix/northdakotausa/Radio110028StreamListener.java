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
	public final void onError (String html, int status)
	{
		// Only statuses -3 and -1 keep the returned html in lastBadHtml; other statuses drop it.
		if (status == -3 || status == -1)
			radio.lastBadHtml = html;
	}
}
