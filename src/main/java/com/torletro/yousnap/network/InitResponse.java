/*
 * Reads the init reply's domains and latest version from the JSON parsed by BaseResponse. With a
 * non-OK status every field is null. With OK, the four domains are required and the version is
 * optional.
 */
package com.torletro.yousnap.network;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.json.JSONException;

public class InitResponse extends BaseResponse {
    private static final String TAG = InitResponse.class.getSimpleName();

    final String mTestbedDomain;
    final String mProductionDomain;
    final String mAdDomain;
    final String mAdTestbedDomain;
    final String latestVersion;

    public InitResponse(HttpEntity entity) throws ParseException, IOException, JSONException {
        super(entity);
        // All fields are final, so each branch must assign every one of them exactly once.
        if (mStatus != ResponseStatus.OK) {
            mTestbedDomain = null;
            mProductionDomain = null;
            mAdDomain = null;
            mAdTestbedDomain = null;
            latestVersion = null;
        } else {
            // getString throws JSONException when a domain key is absent, which fails the whole
            // constructor.
            mTestbedDomain = mJsonObject.getString(Key.Init.Response.TESTBED_DOMAIN);
            mProductionDomain = mJsonObject.getString(Key.Init.Response.PRODUCTION_DOMAIN);
            mAdDomain = mJsonObject.getString(Key.Init.Response.AD_DOMAIN);
            mAdTestbedDomain = mJsonObject.getString(Key.Init.Response.AD_TESTBED_DOMAIN);
            // opt returns null for a missing key instead of throwing, and toString turns a numeric
            // value such as 5 into "5".
            Object rawLatestVersion = mJsonObject.opt(Key.Init.Response.LATEST_VERSION);
            if (rawLatestVersion == null) {
                latestVersion = null;
            } else {
                latestVersion = rawLatestVersion.toString();
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

    public String getAdDomain() {
        return mAdDomain;
    }

    public String getAdTestbedDomain() {
        return mAdTestbedDomain;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getProductionDomain() {
        return mProductionDomain;
    }

    /**
     * Returns the same field as the inherited method.
     */
    @Override
    public ResponseStatus getStatus() {
        return mStatus;
    }

    public String getTestbedDomain() {
        return mTestbedDomain;
    }
}
