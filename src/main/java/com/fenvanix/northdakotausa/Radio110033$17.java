package com.fenvanix.northdakotausa;

final class Radio110033$17
implements Runnable
{
    final Radio110033 radio;
    final AudioItem audioItem;

    Radio110033$17(Radio110033 radio, AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.dismissTrackInfoProgress();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
