/*
 * Closes dialog 3 on the radio activity and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(final Radio110027 radio)
	{
		this.radio = radio;
	}

    @Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	private final Radio110027 radio;
}
