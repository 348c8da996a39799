/*
 * Runnable for a failed track info lookup: removes dialog 3 on the held Radio110021 and shows a
 * long toast instead of an info dialog.
 */
package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110021ErrorTask implements Runnable {
	
    final Radio110021 outer;

    Radio110021ErrorTask(Radio110021 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
