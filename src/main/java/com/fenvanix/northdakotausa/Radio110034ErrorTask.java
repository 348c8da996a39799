/*
 * On run, removes dialog 3 from the radio and shows a long toast saying track info could not be
 * obtained.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110034ErrorTask
   implements Runnable
{
 final Radio110034 radio;

 Radio110034ErrorTask(Radio110034 radio)
 {
   this.radio = radio;
 }

 @Override
 public final void run()
 {
   this.radio.removeDialog(3);
   Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
