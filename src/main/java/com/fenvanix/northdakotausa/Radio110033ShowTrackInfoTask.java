/*
 * Shows dialog 2 from the stored item alone. Dialog 3 is removed, the running task and
 * trackInfoItem are cleared, title and description come from the item, and artist, album, year and
 * shoutcast are set empty.
 */
package com.fenvanix.northdakotausa;

final class Radio110033ShowTrackInfoTask
implements Runnable
{
    final Radio110033 radio;
    final AudioItem audioItem;

    Radio110033ShowTrackInfoTask(Radio110033 radio, AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
