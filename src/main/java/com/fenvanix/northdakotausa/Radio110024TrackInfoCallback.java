package com.fenvanix.northdakotausa;

final class Radio110024TrackInfoCallback
       implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	radio.removeDialog(3);
    	radio.currentTrackTask = null;
    	radio.trackInfoTitle = item.title;
    	// With null info the dialog still opens, showing the item's title and description and
    	// empty artist, album and year.
    	if(info != null) {
    		radio.trackInfoArtist = info.artist;
    		radio.trackInfoAlbum = info.album;
    		radio.trackInfoYear = info.year;
    	} else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	// All fields are set before the dialog is shown, so it displays this item. A new result
    	// starts at the top.
    	radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.pendingItem = null;
    	radio.showDialog(2);
    	return;
    }

    Radio110024TrackInfoCallback(Radio110024 radio, AudioItem ai) {
        this.radio = radio;
        item = ai;
    }

    final Radio110024 radio;
    final AudioItem item;

}
