package com.fenvanix.northdakotausa;

final class Radio110034TrackInfoCallback
   implements TrackInfoCallback
{
 final Radio110034 radio;
 final AudioItem item;

 Radio110034TrackInfoCallback(Radio110034 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 /**
  * Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year. Shoutcast is
  * always cleared, and the title and description come from item.
  */
 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
   this.radio.removeDialog(3);
   this.radio.trackInfoTask = null;
   this.radio.trackInfoTitle = this.item.title;
   if (trackInfo != null) {
     this.radio.trackInfoArtist = trackInfo.artist;this.radio.trackInfoAlbum = trackInfo.album;this.radio.trackInfoYear = trackInfo.year;
   } else {
     this.radio.trackInfoArtist = "";this.radio.trackInfoAlbum = "";this.radio.trackInfoYear = "";
   }
   this.radio.trackInfoShoutcast = "";
   this.radio.trackInfoDescription = this.item.description;
   
   this.radio.trackInfoScrollY = 0;
   this.radio.showingTrackInfo = true;
   
   this.radio.pendingTrack = null;
   this.radio.showDialog(2);
 }
}
