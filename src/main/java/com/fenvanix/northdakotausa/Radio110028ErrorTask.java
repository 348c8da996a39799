/*
 * Runnable that ends a failed track info lookup on Radio110028 by removing dialog 3 and showing a
 * long toast.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110028ErrorTask implements Runnable
{
	final Radio110028 radio;

	 Radio110028ErrorTask (Radio110028 radio)
	{
	    this.radio = radio;
	}
	
	public final void run()
    {
		radio.removeDialog (3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
