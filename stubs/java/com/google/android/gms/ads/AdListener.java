/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (the ad SDK can't be had here). No ad ever loads,
 * so nothing calls these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
