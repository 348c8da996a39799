/*
 * Listener tied to one item. Stream info goes with that item to the radio's showTrackInfo, while
 * an error stores its message only for the two listed types.
 */
package com.fenvanix.northdakotausa;

final class Radio110034StreamListener
   implements StreamInfoTask.Listener
{
 final Radio110034 radio;
 final AudioItem item;

 Radio110034StreamListener(Radio110034 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 @Override
 public final void onStreamInfo(StreamInfo streamInfo)
 {
   this.radio.showTrackInfo(this.item, streamInfo);
 }
 
 /**
  * Only types -3 and -1 store the message in lastBadHtml. Every other type is ignored.
  */
 @Override
 public final void onError(String message, int type)
 {
   switch (type)
   {
   case StreamInfoTask.ERROR_HTTP_STATUS:
   case StreamInfoTask.ERROR_BAD_RESPONSE:
     break;
   default: 
     return;
   }
   // Only the shared case's break reaches this line.
   this.radio.lastBadHtml = message;
 }
}
