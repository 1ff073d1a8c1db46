/*
 * Stand-in for the app's wrapper over the Flurry analytics SDK (the SDK and its service can't be had here):
 * it records and sends nothing.
 */
package com.torletro.yousnap.util;

import android.content.Context;

public class FlurryUtil {
    private FlurryUtil() {
    }

    public static void init(Context context) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
