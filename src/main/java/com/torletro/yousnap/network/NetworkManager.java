/*
 * Builds the server addresses that the notice tasks post to, holds the one HTTP client they share,
 * and supplies the form fields and device values their requests carry. Each endpoint getter goes
 * through getUriDomain, which picks the test or production domain from a preference and then
 * passes it to toLocalServer, where a system property can redirect it. The device id is created on
 * first use and kept in preferences. In test-server mode, generateRegisterIDForTest writes the
 * messaging token and that id to a file on external storage. isConnected and getErrorString turn a
 * failure into a message for the user.
 */
package com.torletro.yousnap.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.fcm.FCMIDService;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    private static final String productionUriDomain = "https://app.vendor.example";

    private static String testbedUriDomain = "http://apptest.vendor.example";

    /**
     * Computed once when the class loads; createRegIdFile writes regid.txt inside this folder.
     */
    private static final String DEBUG_TEST_SERVER_FLAG_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor/UScanner";

    /**
     * Created in the private constructor, so the eagerly built sInstance holds the only client,
     * and every task reaches it through getInstance().getClient().
     */
    private AndroidHttpClient mClient;

    private NetworkManager() {
        mClient = AndroidHttpClient.newInstance("Android UserAgent");
    }

    private static final NetworkManager sInstance = new NetworkManager();

    public static NetworkManager getInstance() {
        return sInstance;
    }

    public static String getUriDomain() {
        // The test-server preference is read on every call, so changing it affects the next URL
        // built without a restart.
        return toLocalServer(isTestServer() ? testbedUriDomain : productionUriDomain);
    }

    /**
     * Java system property naming a local server, e.g. "http://127.0.0.1:8087" (set by the tests
     * or the start). Unset, the code's own addresses stand.
     */
    public static final String LOCAL_SERVER_PROPERTY = "yousnap.server";

    /**
     * When LOCAL_SERVER_PROPERTY is set, the scheme and host (with port) of url become the local
     * server's and the path stays; otherwise url is returned as it is.
     */
    public static String toLocalServer(String url) {
        // Read on every call, so setting or clearing the property takes effect immediately for all
        // endpoint getters.
        String base = System.getProperty(LOCAL_SERVER_PROPERTY);
        if (TextUtils.isEmpty(base) || url == null) {
            return url;
        }
        // The kept path always starts with '/', so a trailing slash on the base is dropped to
        // avoid joining into "//".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        // A URL with no path, such as getUriDomain's own result, maps to the bare base.
        return base + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public static String getUriInit() {
        // Each endpoint getter recomputes the domain, so it follows the current preference and
        // property.
        return NetworkManager.getUriDomain() + "/service/V2/init";
    }

    public static String getUriGetNoticeIdsV2() {
        return NetworkManager.getUriDomain() + "/service/V2/getNotices";
    }

    public static String getUriGetStatus() {
        return NetworkManager.getUriDomain() + "/service/V2/getStatus";
    }

    public AndroidHttpClient getClient() {
        return mClient;
    }

    /**
     * Every request in these tasks calls this, so these four fixed fields follow whatever the
     * caller has already appended.
     */
    public static void addPlatformProductVersionAndType(List<NameValuePair> pairs) {
        pairs.add(new BasicNameValuePair("platform", "Android"));
        pairs.add(new BasicNameValuePair("product", "YouSnap"));
        pairs.add(new BasicNameValuePair("version", "1.0"));
        pairs.add(new BasicNameValuePair("versiontype", "Deluxe"));
    }

    /**
     * @return the ID of the default time zone
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return a random id, created once and then kept in the preferences
     */
    public static String getDeviceId() {
        PreferenceHolder ph = PreferenceHolder.instance();
        // A missing or empty value triggers a new random UUID stored under the same key, so later
        // calls return that same id until preferences are cleared.
        String value = ph.getValue("pref_key_device_id");
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            ph.setValue("pref_key_device_id", value);
        }

        return value;
    }

    /**
     * @param exception the failure, may be null
     * @return a message for the user describing the network failure
     */
    public static String getErrorString(final Exception exception) {
        // The not-available message is the default; only when connected and the exception is an
        // UnknownHostException does it become server-not-available, so null or any other exception
        // keeps the default.
        String errorMessage = App.getContext().getResources().getString(R.string.network_not_available);
        if (!isConnected()) {
            errorMessage = App.getContext().getResources().getString(R.string.network_not_available);
        } else if (exception != null && (exception instanceof UnknownHostException)) {
            errorMessage = App.getContext().getResources().getString(R.string.network_server_not_available);
        }

        return errorMessage;
    }

    public static boolean isConnected() {
        Object o = App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null or unexpected service object counts as not connected.
        if (!(o instanceof ConnectivityManager))
            return false;
        ConnectivityManager connManager = (ConnectivityManager) o;
        NetworkInfo network = connManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return !(network == null || !network.isConnected());
    }

    public static boolean isTestServer() {
        PreferenceHolder ph = PreferenceHolder.instance();
        // Only the exact, case-sensitive value "On" selects the test server; a missing or any
        // other value means production.
        return ("On".equals(ph.getValue("pref_key_is_test_server")));
    }

    private static void createRegIdFile(String regId) {
        String newLine = System.getProperty("line.separator");
        // The file holds the token, a blank line, then the device id.
        String filePath = DEBUG_TEST_SERVER_FLAG_FOLDER + "/regid.txt";
        File file = new File(filePath);
        // Deleting first and then calling createNewFile means each call replaces the file rather
        // than appending.
        file.delete();
        File testFolder = file.getParentFile();

        boolean exists = testFolder.exists();
        if (!exists) {
            exists = testFolder.mkdirs();
        }
        // If the folder neither exists nor can be created, nothing is written and no error is
        // reported.
        if (!exists)
            return;

        BufferedWriter bw = null;
        try {
            // Start writing to the output stream
            file.createNewFile();
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(regId);

            String deviceId = getDeviceId();

            bw.write(newLine);
            bw.write(newLine);
            bw.write(deviceId);

        } catch (IOException e) {
            Log.e(TAG, "[createRegFile]  exception: ", e);
        } finally {
            // Flush and close sit in separate try blocks so that a flush failure still lets close
            // run.
            if (bw != null) {
                try {
                    bw.flush();
                } catch (IOException e) {
                    Log.e(TAG, "[createRegFile] bw.flush() exception: ", e);
                }
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "[createRegFile] bw.close() exception: ", e);
                }
            }
        }
    }

    public static void generateRegisterIDForTest() {
        // Called by InitNoticeTask after an OK init reply; outside test mode it does nothing.
        if (isTestServer()) {
            String fcmToken = FCMIDService.getFcmTokenFromPreference();
            createRegIdFile(fcmToken);
        }
    }

}
