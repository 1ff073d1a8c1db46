/*
 * Registers the device with the init endpoint on a worker thread. The form carries the common
 * fields, messaging token, time zone, the given sr number, locale, model, manufacturer, screen
 * size, device id and a fixed app version. The reply is parsed into an InitResponse, and only an
 * OK status leads to generateRegisterIDForTest. Nothing is passed back to the caller:
 * doInBackground returns null on every path and failures are only logged.
 */
package com.torletro.yousnap.notice;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torletro.yousnap.fcm.FCMIDService;
import com.torletro.yousnap.network.BaseResponse;
import com.torletro.yousnap.network.InitResponse;
import com.torletro.yousnap.network.NetworkManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class InitNoticeTask extends AsyncTask<Void, Void, Void> {
    private String TAG = InitNoticeTask.class.getSimpleName();

    private NetworkManager networkManager;

    private WindowManager windowManager;
    private String SRNumber;

    /**
     * The window manager is kept to read the display size later, inside getEntity on the worker
     * thread.
     */
    public InitNoticeTask(WindowManager windowManager, String srNumber) {
        this.networkManager = NetworkManager.getInstance();
        SRNumber = srNumber;
        this.windowManager = windowManager;
    }

    private HttpEntity getEntity() throws URISyntaxException, IOException {
        HttpPost request = new HttpPost();
        String url = NetworkManager.getUriInit();
        request.setURI(new URI(url));
        Log.i(TAG, "uri: " + url);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // On first use this creates and stores the device id, so the hwid sent here matches later
        // requests.
        String hardwareId = NetworkManager.getDeviceId();
        NetworkManager.addPlatformProductVersionAndType(nvps);
        nvps.add(new BasicNameValuePair("phoneid", FCMIDService.getFcmTokenFromPreference()));
        nvps.add(new BasicNameValuePair("timezone", NetworkManager.getTimeZone()));
        nvps.add(new BasicNameValuePair("sr", SRNumber));
        String lang = Locale.getDefault().toString();
        nvps.add(new BasicNameValuePair("lang", lang));

        String model = Build.MODEL;
        nvps.add(new BasicNameValuePair("model", model));

        String vendor = Build.MANUFACTURER;
        nvps.add(new BasicNameValuePair("vendor", vendor));

        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // Width comes first with a capital X, for example "1080X1920".
        String resolution = size.x + "X" + size.y;

        nvps.add(new BasicNameValuePair("resolution", resolution));
        nvps.add(new BasicNameValuePair("hwid", hardwareId));
        nvps.add(new BasicNameValuePair("appversion", "2.3.3"));
        // UTF-8 is given explicitly so that non-ASCII model, vendor or locale values are encoded
        // as UTF-8.
        request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        HttpResponse response = networkManager.getClient().execute(request);
        return response.getEntity();

    }

    @Override
    protected Void doInBackground(Void... arg0) {
        InitResponse response = null;
        try {
            HttpEntity entity = getEntity();
            response = new InitResponse(entity);
            Log.i(TAG, "response: " + response.getStatus());
            if (response.getStatus() != BaseResponse.ResponseStatus.OK) {
                Log.e(TAG, "error");
            } else {

                // Reached only for an OK reply; in test mode it writes the token and device id to
                // the debug file.
                NetworkManager.generateRegisterIDForTest();
                Log.i(TAG, "call mCallback.complete()");
            }

        } catch (Exception e) {
            Log.e(TAG, "calling mCallback.error, Exception: ", e);
            Log.e(TAG, "called mCallback.error, Exception: ", e);

            return null;
        }
        return null;
    }

}
