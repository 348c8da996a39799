/*
 * Runnable that finishes a failed track info lookup on Radio110031. It removes dialog 3, then
 * shows a long failure toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110031ErrorTask implements Runnable
{
    final Radio110031 radio;

    Radio110031ErrorTask(Radio110031 radio)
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
