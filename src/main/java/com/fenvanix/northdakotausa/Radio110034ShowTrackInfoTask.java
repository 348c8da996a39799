/*
 * Fallback for one item without looked-up details. It removes dialog 3, clears the running task
 * and pendingTrack, fills the title and description from the item, blanks every other field and
 * shows dialog 2.
 */
package com.fenvanix.northdakotausa;

final class Radio110034ShowTrackInfoTask
   implements Runnable
{
 final Radio110034 radio;
 final AudioItem item;

 Radio110034ShowTrackInfoTask(Radio110034 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 @Override
 public final void run()
 {
   this.radio.removeDialog(3);
   this.radio.trackInfoTask = null;
   this.radio.pendingTrack = null;
   this.radio.trackInfoTitle = this.item.title;
   this.radio.trackInfoArtist = "";
   this.radio.trackInfoAlbum = "";
   this.radio.trackInfoYear = "";
   this.radio.trackInfoShoutcast = "";
   this.radio.trackInfoDescription = this.item.description;
   
   this.radio.trackInfoScrollY = 0;
   this.radio.showingTrackInfo = true;
   this.radio.showDialog(2);
 }
}
