package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;

/**
 * The app name that the share text falls back to ("Listening to <app name>"). A screen reads the
 * name's resource id once with getAppNameResId (its field for it starts at -1, "not read yet") and
 * passes it to getAppName.
 */
public class AppTextHelper {

    /**
     * The string resource id of the app's name (its label in the manifest).
     */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is literal text rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * nameResId must be a real string resource; getString throws Resources.NotFoundException for 0
     * or -1.
     */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
