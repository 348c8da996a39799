package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110034ErrorTask
   implements Runnable
{
 final Radio110034 this$0;

 Radio110034ErrorTask(Radio110034 radio)
 {
   this.this$0 = radio;
 }

 @Override
 public final void run()
 {
   this.this$0.removeDialog(3);
   Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
