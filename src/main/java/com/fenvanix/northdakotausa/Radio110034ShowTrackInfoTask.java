package com.fenvanix.northdakotausa;

final class Radio110034ShowTrackInfoTask
   implements Runnable
{
 final Radio110034 this$0;
 final AudioItem val$a;

 Radio110034ShowTrackInfoTask(Radio110034 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$a = item;
 }

 @Override
 public final void run()
 {
   this.this$0.removeDialog(3);
   this.this$0.trackInfoTask = null;
   this.this$0.pendingTrack = null;
   this.this$0.trackInfoTitle = this.val$a.title;
   this.this$0.trackInfoArtist = "";
   this.this$0.trackInfoAlbum = "";
   this.this$0.trackInfoYear = "";
   this.this$0.trackInfoShoutcast = "";
   this.this$0.trackInfoDescription = this.val$a.description;
   
   this.this$0.trackInfoScrollY = 0;
   this.this$0.showingTrackInfo = true;
   this.this$0.showDialog(2);
 }
}
