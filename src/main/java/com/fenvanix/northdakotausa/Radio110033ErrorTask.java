/*
 * Reports a failed track info fetch with a long toast, using the passed Radio110033 as the toast's
 * Context.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110033ErrorTask
implements Runnable
{
    final Radio110033 radio;

    Radio110033ErrorTask(Radio110033 radio){
        this.radio = radio;
    }

    @Override
    public final void run(){
        // Closes dialog 3 and shows no track info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
