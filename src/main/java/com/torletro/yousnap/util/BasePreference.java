package com.torletro.yousnap.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.yousnap.App;

/**
 * Int values kept in a preferences file of their own, named after the subclass.
 */
public class BasePreference {
    private final SharedPreferences mPreferences;

    public BasePreference() {
        mPreferences = App.getContext().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, 0 when absent
     */
    protected int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    protected void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
