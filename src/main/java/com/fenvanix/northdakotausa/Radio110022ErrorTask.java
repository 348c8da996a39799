/*
 * Runnable that ends a failed track info lookup on Radio110022: it removes dialog 3 and shows a
 * long failure toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110022ErrorTask implements Runnable {
	
	final Radio110022 radio;
	
	Radio110022ErrorTask(Radio110022 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
