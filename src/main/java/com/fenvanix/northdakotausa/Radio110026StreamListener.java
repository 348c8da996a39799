/*
 * Receives StreamInfoTask results for one AudioItem captured at construction and hands them to
 * Radio110026: successes go to showTrackInfo, and errors may update lastBadHtml.
 */
package com.fenvanix.northdakotausa;

final class Radio110026StreamListener implements StreamInfoTask.Listener
{
   final Radio110026 radio;
   final AudioItem item;

   Radio110026StreamListener(Radio110026 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
      // Uses the item given at construction, so a late result still pairs with that item rather
      // than the current one.
      radio.showTrackInfo(item, streamInfo);
   }

   /**
    * Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
    */
   @Override
   public final void onError(String html, int errorCode)
   {
      switch (errorCode)
      {
         case StreamInfoTask.ERROR_HTTP_STATUS:
         case StreamInfoTask.ERROR_BAD_RESPONSE:
            radio.lastBadHtml = html;
            break;
      }
   }
}
