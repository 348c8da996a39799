/*
 * Runnable run when track info can't be fetched for Radio110026: it removes dialog 3 and shows a
 * long toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110026ErrorTask implements Runnable
{
   final Radio110026 radio;

   Radio110026ErrorTask(Radio110026 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
