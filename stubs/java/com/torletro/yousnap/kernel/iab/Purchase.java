/*
 * Stand-in for the purchase record of the Google Play in-app billing (v3) helper, which can't be had here.
 * The billing stand-in never makes one: the constructor is package-private, for code among the tests alone.
 */
package com.torletro.yousnap.kernel.iab;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload == null ? "" : developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: sku " + mSku;
    }
}
