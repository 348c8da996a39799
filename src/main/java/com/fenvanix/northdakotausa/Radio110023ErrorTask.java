/*
 * Failure Runnable for Radio110023: it drops dialog 3 and tells the user track info could not be
 * fetched, leaving every info field unchanged.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110023ErrorTask implements Runnable {
    final Radio110023 radio;

    Radio110023ErrorTask(Radio110023 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
