package com.fenvanix.northdakotausa;

import android.widget.Toast;

final class Radio110023ErrorTask implements Runnable {
    final /* synthetic */ Radio110023 this$0;

    Radio110023ErrorTask(Radio110023 radio110023) {
        this.this$0 = radio110023;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
