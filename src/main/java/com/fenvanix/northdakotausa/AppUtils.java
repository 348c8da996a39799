package com.fenvanix.northdakotausa;

import android.content.Context;

/** The app-name string resource that the share text falls back to. */
public class AppUtils {

    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
