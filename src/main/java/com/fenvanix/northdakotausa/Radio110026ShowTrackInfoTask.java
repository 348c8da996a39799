/*
 * Fills Radio110026's track info fields from the item alone and opens dialog 2; artist, album,
 * year and shoutcast stay blank.
 */
package com.fenvanix.northdakotausa;

final class Radio110026ShowTrackInfoTask implements Runnable
{
   final Radio110026 radio;
   final AudioItem item;

   Radio110026ShowTrackInfoTask(Radio110026 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed first, then the task and pending item are cleared before any field is
      // set.
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.pendingTrackInfoItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
