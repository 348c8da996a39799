package com.fenvanix.northdakotausa;

final class Radio110024$16
       implements TrackInfoCallback {

    @Override
    public final void onInfoLoaded(TrackInfo info) {
    	radio.removeDialog(3);
    	radio.stopRefreshAnimation();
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
    	// All fields are set before the views are updated and the dialog is shown, so it displays
    	// this item.
    	radio.updateTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDialog();
    	radio.showDialog(2);
    	return;
    }

    Radio110024$16(Radio110024 radio, AudioItem ai) {
        this.radio = radio;
        item = ai;
    }

    final Radio110024 radio;
    final AudioItem item;

}
