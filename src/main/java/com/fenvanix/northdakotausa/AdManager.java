package com.fenvanix.northdakotausa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's ad wrapper. Stand-in: there is no ad network here, so it loads nothing and keeps the
 * ad container hidden.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
