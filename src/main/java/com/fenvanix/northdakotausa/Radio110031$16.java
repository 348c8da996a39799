package com.fenvanix.northdakotausa;

final class Radio110031$16 implements TrackInfoCallback
{
    final Radio110031 radio;
    final AudioItem item; // capture final variable in anonymous class for reference

    Radio110031$16(Radio110031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and old values are reset before the fields are filled and dialog 2
        // is shown.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and the showing flag are set.
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
    }
}
