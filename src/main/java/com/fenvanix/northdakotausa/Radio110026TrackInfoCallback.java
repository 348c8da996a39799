/*
 * Fills Radio110026's track info fields from a lookup result and swaps dialog 3 for dialog 2.
 * Title and description always come from the item. Artist, album and year come from the result, or
 * are empty strings when it is null.
 */
package com.fenvanix.northdakotausa;

final class Radio110026TrackInfoCallback implements TrackInfoCallback
{
   final Radio110026 radio;
   final AudioItem item;

   Radio110026TrackInfoCallback(Radio110026 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      
      // This path never has Shoutcast text, so the field is always emptied.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      // The fields are set before showingTrackInfo is set and the pending item is cleared.
      radio.trackInfoScrollY = 0;
      
      radio.showingTrackInfo = true;
      radio.pendingTrackInfoItem = null;
      radio.showDialog(2);
   }
}
