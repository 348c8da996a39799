package com.fenvanix.northdakotausa;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get track info.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Radio110035 radio;

    TrackInfoFailureRunnable(Radio110035 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed on failure too. A long toast is shown instead of dialog 2.
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
