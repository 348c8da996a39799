/*
 * Runnable for a failed track info lookup: removes dialog 3 from Radio110025 and shows a long
 * toast saying info is unavailable.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110025ErrorTask implements Runnable {
	final Radio110025 radio;
	
	Radio110025ErrorTask(Radio110025 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
