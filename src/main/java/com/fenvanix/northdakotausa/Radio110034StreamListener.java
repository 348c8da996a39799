package com.fenvanix.northdakotausa;

final class Radio110034StreamListener
   implements StreamInfoTask.Listener
{
 final Radio110034 this$0;
 final AudioItem val$a;

 Radio110034StreamListener(Radio110034 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$a = item;
 }

 @Override
 public final void onStreamInfo(StreamInfo streamInfo)
 {
   this.this$0.showTrackInfo(this.val$a, streamInfo);
 }
 
 /**
  * Only types -3 and -1 store the message in lastBadHtml. Every other type is ignored.
  */
 @Override
 public final void onError(String message, int type)
 {
   switch (type)
   {
   case -3:
   case -1:
     break;
   default: 
     return;
   }
   this.this$0.lastBadHtml = message;
 }
}
