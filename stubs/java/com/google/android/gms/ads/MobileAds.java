/*
 * Stand-in for the Google Mobile Ads SDK's entry point (the ad SDK can't be had here): initialises nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
