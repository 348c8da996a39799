package com.fenvanix.northdakotausa;

final class Radio110034TrackInfoCallback
   implements TrackInfoCallback
{
 final Radio110034 this$0;
 final AudioItem val$a;

 Radio110034TrackInfoCallback(Radio110034 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$a = item;
 }

 /**
  * Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year. Shoutcast is
  * always cleared, and the title and description come from val$a.
  */
 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
   this.this$0.removeDialog(3);
   this.this$0.trackInfoTask = null;
   this.this$0.trackInfoTitle = this.val$a.title;
   if (trackInfo != null) {
     this.this$0.trackInfoArtist = trackInfo.artist;this.this$0.trackInfoAlbum = trackInfo.album;this.this$0.trackInfoYear = trackInfo.year;
   } else {
     this.this$0.trackInfoArtist = "";this.this$0.trackInfoAlbum = "";this.this$0.trackInfoYear = "";
   }
   this.this$0.trackInfoShoutcast = "";
   this.this$0.trackInfoDescription = this.val$a.description;
   
   this.this$0.trackInfoScrollY = 0;
   this.this$0.showingTrackInfo = true;
   
   this.this$0.pendingTrack = null;
   this.this$0.showDialog(2);
 }
}
