package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app-event logger (a sign-in and share service that is not
 * rebuilt here). It records and sends nothing.
 */
public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
