package com.fenvanix.northdakotausa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_MODE_PREFERENCE = "PLAYER_MODE";

    /**
     * The player for podcasts; STREAM unless another mode was stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE_PREFERENCE, PlayerMode.STREAM.name()));
    }
}
