/*
 * Base for server replies. It reads the entity body as text, parses it as a JSON object and turns
 * its status field into a ResponseStatus. Subclasses check that status before reading further
 * fields from mJsonObject. The no-argument constructor makes an OK response with no content or
 * JSON.
 */
package com.torletro.yousnap.network;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
    private static final String TAG = BaseResponse.class.getSimpleName();

    public enum ResponseStatus {
        OK, ERROR,
    }

    protected BaseResponse() {
        mContent = null;
        mJsonObject = null;
        mStatus = ResponseStatus.OK;
    }

    /**
     * Read and parse failures propagate as IOException or JSONException, so no partly built
     * response is returned.
     */
    protected BaseResponse(HttpEntity entity) throws ParseException, IOException, JSONException {
        mContent = EntityUtils.toString(entity);
        Log.i(TAG, mContent);
        mJsonObject = new JSONObject(mContent);
        String statusString = mJsonObject.getString(Key.Base.Response.STATUS);
        if (statusString == null) {
            mStatus = ResponseStatus.ERROR;
            Log.e(TAG, "statusString == null");
        }
        else {
            // Upper-casing with Locale.US lets "ok" or "error" match the enum; any other text
            // throws the unchecked IllegalArgumentException.
            mStatus = ResponseStatus.valueOf(statusString.toUpperCase(Locale.US));
            if (mStatus != ResponseStatus.OK) {
                Log.e(TAG, "mStatus: " + mStatus);
            }
        }
    }

    public ResponseStatus getStatus() {
        return mStatus;
    }

    protected String mContent;
    /**
     * Null when the no-argument constructor was used.
     */
    protected final JSONObject mJsonObject;
    protected ResponseStatus mStatus;
}
