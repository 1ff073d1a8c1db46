/*
 * Enumerates remote parameters, each constant holding the key string that RemoteConfig's getters
 * look up.
 */
package com.torletro.yousnap.firebase;

public enum RcParameters implements RemoteConfig.Parameter {
    RATE_US_AT_TIMES("rate_us_at_times")
    ;

    private final String key;

    @Override
    public String getKey() {
        return key;
    }

    RcParameters(String key) {
        this.key = key;
    }
}
