/*
 * Stand-in for the product details of the Google Play in-app billing (v3) helper, which can't be had here.
 * The billing stand-in never makes one: the constructor is package-private, for code among the tests alone.
 */
package com.torletro.yousnap.kernel.iab;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mCurrency;
    private final double mDPrice;

    SkuDetails(String sku, String title, String price, String currency, double dPrice) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mCurrency = currency;
        mDPrice = dPrice;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public double getDPrice() {
        return mDPrice;
    }
}
