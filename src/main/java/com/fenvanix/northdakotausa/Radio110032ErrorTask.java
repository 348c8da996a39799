/*
 * Runnable for a failed track info lookup on Radio110032. It removes dialog 3 and shows a long
 * failure toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110032ErrorTask implements Runnable {
    final Radio110032 radio;

    Radio110032ErrorTask(final Radio110032 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
