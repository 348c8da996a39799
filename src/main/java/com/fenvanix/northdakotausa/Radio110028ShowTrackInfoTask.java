package com.fenvanix.northdakotausa;

/**
 * Shows the item's own title and description with blank lookup fields. The pending item is
 * cleared before the fields are set.
 */
final class Radio110028ShowTrackInfoTask implements Runnable
{
	final Radio110028 radio;
	final AudioItem item;

	 Radio110028ShowTrackInfoTask (Radio110028 radio, AudioItem item)
	{
	    this.radio = radio;
	    this.item = item;
	}
	
	public final void run()
    {
		radio.removeDialog (3);
		radio.infoTask = null;
    	radio.gettingTrackItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
		radio.showDialog (2);
    }
}
