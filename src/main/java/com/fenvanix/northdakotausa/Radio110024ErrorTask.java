/*
 * Runnable that handles a failed track info lookup for Radio110024 by removing dialog 3 and
 * showing a long toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110024ErrorTask
       implements Runnable {

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio110024ErrorTask(Radio110024 radio) {
        this.radio = radio;
    }

    final Radio110024 radio;

}
