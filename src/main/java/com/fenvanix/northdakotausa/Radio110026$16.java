package com.fenvanix.northdakotausa;

final class Radio110026$16 implements TrackInfoCallback
{
   final Radio110026 radio;
   final AudioItem item;

   Radio110026$16(Radio110026 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // A null trackInfo still opens the dialog, with artist, album and year blank. Title and
      // description always come from the item.
      radio.removeDialog(3);
      radio.resetTrackInfo();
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
      
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      // The fields are refreshed before showingTrackInfo is set and the change is announced.
      radio.refreshTrackInfo();
      
      radio.showingTrackInfo = true;
      radio.notifyTrackInfoChanged();
      radio.showDialog(2);
   }
}
