/*
 * Turns a lookup result for one item into the radio's track info fields and swaps dialog 3 for
 * dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110033TrackInfoCallback
implements TrackInfoCallback
{
    final Radio110033 radio;
    final AudioItem audioItem;

    Radio110033TrackInfoCallback(Radio110033 radio, AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo){
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year rather than leaving their earlier values.
        if(trackinfo == null){
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }else{
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after the fields and showingTrackInfo are set, just before
        // dialog 2 is shown.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
