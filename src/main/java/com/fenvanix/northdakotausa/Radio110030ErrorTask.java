/*
 * Runnable for the radio activity when track info can't be fetched: it removes dialog 3 and shows
 * a long toast saying so.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110030ErrorTask implements Runnable {
	final Radio110030 radio;

	Radio110030ErrorTask(Radio110030 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
