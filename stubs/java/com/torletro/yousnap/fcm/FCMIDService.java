/*
 * Stand-in for the app's Firebase Cloud Messaging instance-id service (the push service can't be had here).
 * No token is ever fetched; callers read the token last stored in the preferences, "" when there is none.
 */
package com.torletro.yousnap.fcm;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;

public class FCMIDService {
    private FCMIDService() {
    }

    public static String getFcmTokenFromPreference() {
        String token = PreferenceHolder.instance().getValue(PreferenceHolder.KEY_FCM_TOKEN);
        return token == null ? "" : token;
    }
}
