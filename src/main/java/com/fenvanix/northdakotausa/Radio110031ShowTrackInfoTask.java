package com.fenvanix.northdakotausa;

final class Radio110031ShowTrackInfoTask implements Runnable
{
    final Radio110031 radio;
    final AudioItem item; // capture final variable in anonymous class for reference

    Radio110031ShowTrackInfoTask(Radio110031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description, with every other field empty.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // Unlike the TrackInfoCallback path, the pending item is cleared here before the fields
        // are filled.
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
