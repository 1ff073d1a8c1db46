/*
 * Stand-in for the app's crash-reporting hook (the crash-report service can't be had here): reports nothing;
 * crashes keep the platform's default handling.
 */
package com.torletro.yousnap.util;

import android.content.Context;

public class CrashReport {
    private CrashReport() {
    }

    public static void init(Context context) {
    }
}
