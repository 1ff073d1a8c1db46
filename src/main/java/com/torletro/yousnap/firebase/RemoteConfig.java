/*
 * Wraps the Firebase Remote Config singleton behind static typed getters keyed by Parameter
 * constants. init applies settings, loads XML defaults and starts one fetch, and a static flag
 * makes later calls return early. When that fetch succeeds its values are activated, and in either
 * case the value of every RcParameters key is logged. The getters can be called at any time and
 * read whatever values are active then, such as the XML defaults before activation.
 */
package com.torletro.yousnap.firebase;

import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfig {

    private static final String TAG = RemoteConfig.class.getSimpleName();
    /**
     * Set before the fetch starts, so a failed fetch cannot be retried by calling init again.
     */
    private static boolean initialized = false;

    /**
     * Each getter resolves the parameter to its key and reads the active value from the shared
     * instance. The parameter must be non-null because getKey is called on it.
     */
    public static boolean getBoolean(@NonNull Parameter parameter) {
        return FirebaseRemoteConfig.getInstance().getBoolean(parameter.getKey());
    }

    public static double getDouble(@NonNull Parameter parameter) {
        return FirebaseRemoteConfig.getInstance().getDouble(parameter.getKey());
    }

    public static long getLong(@NonNull Parameter parameter) {
        return FirebaseRemoteConfig.getInstance().getLong(parameter.getKey());
    }

    @NonNull
    public static String getString(@NonNull Parameter parameter) {
        return FirebaseRemoteConfig.getInstance().getString(parameter.getKey());
    }

    /**
     * resId names the XML defaults resource. cacheExpiration is in seconds and is ignored in
     * developer mode.
     */
    public static void init(@XmlRes int resId, boolean developerMode, int cacheExpiration) {
        if (initialized) {
            Log.i(TAG, "RemoteConfig have been initialized.");
            return;
        }

        initialized = true;

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(developerMode)
                .build();
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(settings);
        remoteConfig.setDefaults(resId);

        // don't use cache if in developer mode
        long cacheSeconds = developerMode ? 0 : cacheExpiration; // seconds

        // A cache age of 0 sends every fetch to the server. For example, cacheExpiration 3600
        // outside developer mode reuses values fetched within the last hour.
        remoteConfig.fetch(cacheSeconds)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.i(TAG, "RemoteConfig fetch completed, isSuccessful: " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            // Fetched values take effect only after activation. On failure, the
                            // previously active values stay in place.
                            remoteConfig.activateFetched();
                        }
                        // Runs on success and failure alike, so the log shows the values the
                        // getters return from now on.
                        printAll();
                    }
                });
    }

    private static void printAll() {
        Log.i(TAG, "--- Config Values --- Begin");

        // Only RcParameters constants are printed, and each value is read as a string whatever its
        // declared type.
        for (Parameter param : RcParameters.values()) {
            if (param != null) {
                Log.i(TAG, param.getKey() + "\n-> " + getString(param));
            }
        }

        Log.i(TAG, "--- Config Values --- End");
    }

    /**
     * Lets enums such as RcParameters stand in for raw key strings.
     */
    public interface Parameter {
        String getKey();
    }

    /**
     * Not instantiable; the class is used only through its static methods.
     */
    private RemoteConfig() {
    }
}
