/*
 * Takes a track-info result for one item and fills the radio activity's track-info fields. The
 * title and description come from the item, and artist, album and year come from the result. It
 * then clears the pending request, closes dialog 3 and opens dialog 2, scrolled to the top.
 */
package com.fenvanix.northdakotausa;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    TrackInfoLoadedCallback(final Radio110027 radio, final AudioItem item)
    {
		this.radio = radio;
		this.item = item;
    }

	@Override
    public final void onTrackInfo(final TrackInfo result) {
		radio.removeDialog(3);
        radio.pendingTask = null;

		radio.trackInfoTitle = item.title;

		if (result != null)
        {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
        }
        else
        {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
        }


		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        radio.pendingItem = null;
		
        radio.showDialog(2);
    }	
	
	private final Radio110027 radio;
	private final AudioItem item;	
}
