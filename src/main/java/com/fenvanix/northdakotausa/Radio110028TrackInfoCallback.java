package com.fenvanix.northdakotausa;

// Callback for a track info lookup
final class Radio110028TrackInfoCallback implements TrackInfoCallback
{
	final Radio110028 radio;
	final AudioItem item;

	 Radio110028TrackInfoCallback (Radio110028 radio, AudioItem item)
	{
	    this.radio = radio;
	    this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		// Old dialogs are cleared before the fields are refilled. Dialog 2 is shown only after the
		// scroll position is reset and the pending item is cleared.
		radio.removeDialog (3);
		radio.infoTask = null;
        
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            // With no lookup result, only the item's title and description are shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

    	radio.gettingTrackItem = null;
		radio.showDialog (2);
	}
}
