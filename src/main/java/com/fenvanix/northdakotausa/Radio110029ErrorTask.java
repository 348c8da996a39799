/*
 * On run, removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110029ErrorTask implements Runnable {
	final Radio110029 owner;

	Radio110029ErrorTask(Radio110029 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
