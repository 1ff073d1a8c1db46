package com.torletro.yousnap.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.yousnap.App;
import com.torletro.yousnap.kernel.iab.IabConstants;

/**
 * The app's record of in-app purchases, kept per SKU in its own preferences file: whether the SKU
 * is owned (written by IabListener after the billing service answers) and its price details.
 */
public class IabUtil {
    private static final String PREF_NAME = "YouSnap_Iab";
    private static final String OWNED = "_owned";
    private static final String PRICE = "_price";
    private static final String CURRENCY = "_currency";
    private static final String PRICE_DOUBLE = "_price_double";

    private IabUtil() {
    }

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPro() {
        return prefs().getBoolean(IabConstants.SKU_PREMIUM + OWNED, false);
    }

    public static void saveSku(String sku, boolean owned) {
        prefs().edit().putBoolean(sku + OWNED, owned).apply();
    }

    /**
     * @return the display price, null while unknown
     */
    public static String getPrice(String sku) {
        return prefs().getString(sku + PRICE, null);
    }

    public static void setPrice(String sku, String price) {
        prefs().edit().putString(sku + PRICE, price).apply();
    }

    public static String getCurrency(String sku) {
        return prefs().getString(sku + CURRENCY, null);
    }

    public static void setCurrency(String sku, String currency) {
        prefs().edit().putString(sku + CURRENCY, currency).apply();
    }

    public static double getPriceDouble(String sku) {
        return Double.longBitsToDouble(prefs().getLong(sku + PRICE_DOUBLE, Double.doubleToLongBits(0d)));
    }

    public static void setPriceDouble(String sku, double price) {
        prefs().edit().putLong(sku + PRICE_DOUBLE, Double.doubleToRawLongBits(price)).apply();
    }
}
