package com.fenvanix.northdakotausa;

final class Radio110031TrackInfoCallback implements TrackInfoCallback
{
    final Radio110031 radio;
    final AudioItem item; // capture final variable in anonymous class for reference

    Radio110031TrackInfoCallback(Radio110031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the finished lookup is cleared before the fields are filled
        // and dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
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
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is used up once the fields and the showing flag are set.
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
