/*
 * Decides whether an app must show a GDPR privacy consent screen, and launches that screen when it
 * must. getShowingPageType binds the shared SharedPreferences store and starts background
 * refreshes of a country list and of the privacy policy's last-modified date. It then reads the
 * stored flags to pick a PAGE_TYPE, which checkGDPRPrivacyPolicy turns into an Intent for
 * GDPRConfirmActivity or a pass callback. acceptGDPR, cleanGDPRPolicyStatus and flushGDPRStatus
 * write the consent flags that later checks read. All state is static: the preferences, the
 * configuration set through the setters, the debug flag that picks the test endpoints, and the
 * callback, so getShowingPageType must run before acceptGDPR and the private helpers that read
 * mPref.
 */
package com.torletro.clgdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import com.torletro.yousnap.network.NetworkManager;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class GDPRHandler {

    // Server endpoints for the country list and the policy info; each response is parsed as JSON,
    // and debug mode swaps in the matching *_TEST pair.
    private static final String CL_EU_LIST_URL = "https://privacy.gdpr-vendor.example/prog/ap/eu-country.txt";
    private static final String CL_PRIVACY_URL = "https://privacy.gdpr-vendor.example/prog/ap/privacy-policy.jsp";
    // JSON keys read from the server responses; they must match the server's keys exactly, so they
    // stand as spelled.
    private static final String TAG_COUNTRY_LIST = "CoutryList";
    private static final String TAG_REFRESH_DAYS = "RefreshDays";
    private static final String TAG_LAST_MODIFIED_DATE = "LastModifiedDate";
    // Fallback used by isEUCountry only while no downloaded list is stored; membership is a
    // substring check against this whole bracketed, comma-separated text.
    private static final String DEFAULT_EU_LIST = "[AI,AT,AX,AW,BE,BG,BL,BM,BQ,CW,CY,CZ,DE,DK,EA,EE,ES,FI,FK,FR,GB,GF,GL,GI,GP,GR,HR,HU,IC,IE,IM,IS,IT,KY,LT,LU,LI,LV,MF,MQ,MS,MT,NC,NL,NO,PF,PL,PM,PN,PT,RE,RO,SE,SH,SI,SK,SX,TC,TF,VG,WF,YT]";
    // SharedPreferences keys. ACCEPTED false means consent was never given, CHANGED is raised when
    // the server reports a newer policy date, and each NEXT_REFRESH_TIME holds the epoch
    // milliseconds of a local midnight, where the default 0 makes the next check fetch.
    private static final String CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED = "CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED";
    private static final String CL_IS_GDPR_PRIVACY_POLICY_CHANGED = "CL_IS_GDPR_PRIVACY_POLICY_CHANGED";
    private static final String CL_PRIVACY_POLICY_LAST_MODIFIED = "CL_PRIVACY_POLICY_LAST_MODIFIED";
    private static final String CL_PRIVACY_POLICY_NEXT_REFRESH_TIME = "CL_PRIVACY_POLICY_NEXT_REFRESH_TIME";
    private static final String CL_EU_LIST = "CL_EU_LIST";
    private static final String CL_EU_LIST_NEXT_REFRESH_TIME = "CL_EU_LIST_NEXT_REFRESH_TIME";

    // Preference key for the stored debug flag shared by isGDPRDebugMode and setGDPRDebugMode.
    private static final String CL_GDPR_DEBUG_MODE = "CL_GDPR_DEBUG_MODE";
    private static final String CL_EU_LIST_URL_TEST = "https://stage2.gdpr-vendor.example/prog/ap/eu-country.txt";
    private static final String CL_PRIVACY_URL_TEST = "https://stage2.gdpr-vendor.example/prog/ap/privacy-policy.jsp";
    private static final String CL_PRIVACY_POLICY_NEXT_FORCE_REFRESH_TIME = "CL_PRIVACY_POLICY_NEXT_FORCE_REFRESH_TIME";
    private static final String GDPR_DEBUG_NAME = "CL_GDPR_Debug";
    // Created when the class loads, so it binds to that thread's Looper; the class must first be
    // touched on a thread that has one, such as the main thread, or the Handler constructor
    // throws.
    private static final Handler killAppHandler = new Handler();
    // 86,400,000; multiplied by an int day count the product is computed as a long, so large
    // counts do not wrap at int range.
    private static final long DAY_MILLISECOND = 24 * 60 * 60 * 1000L;
    private static final int TIME_OUT = 30 * 1000;
    private static final int HTTP_SUCCESS = 200;
    private static final int FORCE_REFRESH_PRIVACY_POLICY_INTERVAL = 90;

    // Intent extra keys that checkGDPRPrivacyPolicy passes to GDPRConfirmActivity.
    public static final String kPRIVACY_POLICY_URL = "kPRIVACY_POLICY_URL";
    public static final String kIS_FIRST_LAUNCH = "kIS_FIRST_LAUNCH";
    public static final String kDISPLAY_PRODUCT_NAME_FOR_REQUEST = "kDISPLAY_PRODUCT_NAME_FOR_REQUEST";
    public static final String kDISPLAY_PRODUCT_NAME_FOR_DISPLAY = "kDISPLAY_PRODUCT_NAME_FOR_DISPLAY";
    public static final String kDISPLAY_PRODUCT_DESCRIPTION = "kDISPLAY_PRODUCT_DESCRIPTION";
    public static final String kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT = "kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT";
    public static final String kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE = "kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE";

    // Product name strings; the request name is appended as the Product query parameter of the
    // policy URL.
    public static final String ACD_ANDROID = "ActionDirector Mobile for Android";
    public static final String PHD_ANDROID = "PhotoDirector Mobile for Android";
    public static final String PDR_ANDROID = "PowerDirector Mobile for Android";
    public static final String ICF_ANDROID = "ImageChef Mobile for Android";
    public static final String U_SCANNER_ANDROID = "YouSnap";
    public static final String PMP_ANDROID = "PowerMediaPlayer Mobile for Android";
    public static final String PDVDR_ANDROID = "PowerDVD Remote Mobile for Android";

    // One client shared by both refresh threads, with the 30-second connect and read timeouts from
    // TIME_OUT.
    private static OkHttpClient mOKHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
            .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
            .build();

    // Bound by getShowingPageType; every helper that reads or writes consent state through it
    // needs that call to have happened first, or it hits a null reference.
    private static SharedPreferences mPref;
    private static HttpCallback mHttpCallback = null;
    // Notified by acceptGDPR (onAccept, then onPass) and by checkGDPRPrivacyPolicy (onPass only)
    // when no screen is needed; may be null, and both callers check for that.
    public static ConfirmPageCallBack callBack;

    // config
    private static Boolean m_is_debug_mode = false;
    private static ORIENTATION_MODE m_orientation_mode = ORIENTATION_MODE.Portrait;
    private static TITLE_POSITION m_title_position = TITLE_POSITION.Middle;
    // Default request name, used until setProductNameForRequest replaces it.
    private static String m_product_name_for_request = ACD_ANDROID;
    private static String m_product_name_for_display = null;
    private static String m_production_description = null;
    // 0 means no background is set; checkGDPRPrivacyPolicy forwards only ids above 0.
    private static int m_background_resource_id_portrait = 0;
    private static int m_background_resource_id_landscape = 0;
    // Prefix for every log tag in this class.
    private static String m_debug_prefix = "***";

    public enum ORIENTATION_MODE {
        Portrait,
        Landscape,
        Auto,
    }

    public enum TITLE_POSITION {
        Top,
        Middle,
        Bottom,
    }

    // getShowingPageType returns only First_Launch, Privacy_Policy_Changed or None, while
    // checkGDPRPrivacyPolicy also opens the screen for Privacy_Policy_Checking_Expired.
    public enum PAGE_TYPE {
        First_Launch,
        Privacy_Policy_Changed,
        Privacy_Policy_Checking_Expired,
        None,
    }

    // Reports the result of a forced policy refresh: false on a network exception, true once the
    // response carries a last-modified field.
    public interface HttpCallback {
        void onResponseOfPrivacyPolicy(boolean isSuccess);
    }

    public interface ConfirmPageCallBack {
        void onAccept();
        void onPass();
    }

    // Treats null, zero length and the literal text null in any case as empty, so a JSON or
    // preference value of "null" is ignored like a missing one.
    private static boolean isEmptyOrNull(CharSequence str) {
        return (str == null || str.length() == 0 || "null".equalsIgnoreCase(str.toString()));
    }

    // Debug is on if a folder named GDPR_DEBUG_NAME exists at the external storage root or the
    // stored flag is true; the result is also kept in m_is_debug_mode, which the refresh threads
    // read to pick the test endpoints.
    public static boolean isGDPRDebugMode(@NonNull Context context) {
        String gdprDebugPath = Environment.getExternalStorageDirectory() + File.separator + GDPR_DEBUG_NAME;
        File testFolder = new File(gdprDebugPath);
        SharedPreferences pref = context.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        m_is_debug_mode = testFolder.exists() || pref.getBoolean(CL_GDPR_DEBUG_MODE, false);
        return m_is_debug_mode;
    }

    // Local midnight of today, so refresh times computed from it fall on day boundaries and every
    // check on the same day compares against the same base.
    private static Calendar getTodayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // The country comes from the first locale of the default LocaleList on API 24 (N) and above,
    // and from the default Locale below that.
    private static boolean isEUCountry() {
        boolean isEUCountry = false;
        String countryCode;
        // True below API N, so every such device counts as listed whatever its country.
        boolean isForceUpdateCaseInPCProduct = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
        String euList = mPref.getString(CL_EU_LIST, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = LocaleList.getDefault().get(0).getCountry();
        } else {
            //noinspection deprecation
            countryCode = Locale.getDefault().getCountry();
        }

        // A stored downloaded list takes precedence, and DEFAULT_EU_LIST is consulted only while
        // nothing is stored; for example, a stored list containing DE makes a device with country
        // DE return true.
        if (!isEmptyOrNull(euList)) {
            if (euList.contains(countryCode) || isForceUpdateCaseInPCProduct) {
                isEUCountry = true;
            }
        } else {
            if (DEFAULT_EU_LIST.contains(countryCode) || isForceUpdateCaseInPCProduct) {
                isEUCountry = true;
            }
        }

        return isEUCountry;
    }

    // True until acceptGDPR stores the accepted flag, and true again after flushGDPRStatus clears
    // it.
    private static boolean isFirstLaunch() {
        return !mPref.getBoolean(CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED, false);
    }

    private static boolean isPrivacyPolicyChanged() {
        return mPref.getBoolean(CL_IS_GDPR_PRIVACY_POLICY_CHANGED, false);
    }

    // Fetches policy info on a new thread when today's midnight has reached the stored next
    // refresh time, or when isForce is set; with no stored time the default 0 always triggers. It
    // returns at once, and the results land in preferences for later checks.
    private static void updatePrivacyIfNeeded(final String name, final boolean isForce) {
        long privacyPolicyNextRefreshTime = mPref.getLong(CL_PRIVACY_POLICY_NEXT_REFRESH_TIME, 0);
        if (getTodayCalendar().getTimeInMillis() >= privacyPolicyNextRefreshTime || isForce) {
            Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "Need to refresh privacy policy");
            new Thread() {
                @Override
                public void run() {
                    String url;
                    if (m_is_debug_mode) {
                        url = CL_PRIVACY_URL_TEST;
                    } else {
                        url = CL_PRIVACY_URL;
                    }

                    if (!isEmptyOrNull(name)) {
                        // The name is concatenated as given; a name of X yields the base URL
                        // followed by ?Product=X.
                        url = url.concat("?Product=" + name);
                    }

                    Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "url: " + url);
                    // A local server replaces the host when the app is pointed at one (tests, the start).
                    Request request = new Request.Builder().url(NetworkManager.toLocalServer(url)).build();
                    Response response = null;
                    Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "send request");
                    try {
                        response = mOKHttpClient.newCall(request).execute();
                        Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "get response: " + response.code());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "get response: " + e.getMessage());
                        if (isForce) {
                            if (mHttpCallback != null) {
                                mHttpCallback.onResponseOfPrivacyPolicy(false);
                            }
                        }
                    }

                    // Non-200 responses are closed here and then skipped; a 200 body is consumed
                    // by string(), which also closes it.
                    if (response != null && response.code() != HTTP_SUCCESS) {
                        response.close();
                    }

                    if (response != null && response.code() == HTTP_SUCCESS) {
                        Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "Get privacy policy info successfully");
                        try {
                            String responseStr = response.body().string();
                            if (!isEmptyOrNull(responseStr)) {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                if (jsonObject.has(TAG_LAST_MODIFIED_DATE)) {
                                    Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "Update privacy policy info:" + jsonObject.getString(TAG_LAST_MODIFIED_DATE));
                                    // The success callback fires as soon as the key is present,
                                    // before the date is parsed or stored.
                                    if (isForce) {
                                        if (mHttpCallback != null) {
                                            mHttpCallback.onResponseOfPrivacyPolicy(true);
                                        }
                                    }
                                    // Dates are handled as yyyy/MM/dd in the US locale and parse
                                    // to midnight, so only the day matters in the comparison.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                                    String lastModifiedDate = jsonObject.getString(TAG_LAST_MODIFIED_DATE);
                                    Date serverModified = simpleDateFormat.parse(lastModifiedDate);
                                    String localModified = mPref.getString(CL_PRIVACY_POLICY_LAST_MODIFIED, "");
                                    Date localLastModified = null;
                                    if (!isEmptyOrNull(localModified)) {
                                        localLastModified = simpleDateFormat.parse(localModified);
                                    }

                                    // No stored date, or a stored date earlier than the server's,
                                    // raises the changed flag; an equal or later stored date
                                    // leaves it untouched, so only acceptGDPR or
                                    // cleanGDPRPolicyStatus lowers it.
                                    if (null == localLastModified || localLastModified.before(serverModified)) {
                                        mPref.edit().putBoolean(CL_IS_GDPR_PRIVACY_POLICY_CHANGED, true).apply();
                                    }

                                    // The server date is stored after every successful read, so
                                    // the next comparison is against the newest fetched date.
                                    mPref.edit().putString(CL_PRIVACY_POLICY_LAST_MODIFIED, lastModifiedDate).apply();
                                }

                                if (jsonObject.has(TAG_REFRESH_DAYS)) {
                                    Log.d(m_debug_prefix + "[updatePrivacyIfNeeded]", "Update privacy policy info after " + jsonObject.getInt(TAG_REFRESH_DAYS) + " days");
                                    int refreshDays = jsonObject.getInt(TAG_REFRESH_DAYS);
                                    // With RefreshDays 7, the next refresh becomes today's
                                    // midnight plus 604,800,000 ms, so checks before the midnight
                                    // seven days on skip the fetch; without the key the old time
                                    // stays, and a time already passed triggers a fetch again next
                                    // check.
                                    long nextRefreshTime = getTodayCalendar().getTimeInMillis();
                                    nextRefreshTime += refreshDays * DAY_MILLISECOND;
                                    mPref.edit().putLong(CL_PRIVACY_POLICY_NEXT_REFRESH_TIME, nextRefreshTime).apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    // Follows the same schedule rules as updatePrivacyIfNeeded, but for the country list and with
    // no callback.
    private static void updateEUListIfNeeded(final boolean isForce) {
        long euListFileNextRefreshTime = mPref.getLong(CL_EU_LIST_NEXT_REFRESH_TIME, 0);
        if (getTodayCalendar().getTimeInMillis() >= euListFileNextRefreshTime || isForce) {
            Log.d(m_debug_prefix + "[updateEUListIfNeeded]", "Need to refresh EU list");
            new Thread() {
                @Override
                public void run() {
                    String url;
                    if (m_is_debug_mode) {
                        url = CL_EU_LIST_URL_TEST;
                    } else {
                        url = CL_EU_LIST_URL;
                    }

                    Log.d(m_debug_prefix + "[updateEUListIfNeeded]", "url: " + url);
                    // A local server replaces the host when the app is pointed at one (tests, the start).
                    Request request = new Request.Builder().url(NetworkManager.toLocalServer(url)).build();
                    Response response = null;
                    try {
                        response = mOKHttpClient.newCall(request).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (response != null && response.code() != HTTP_SUCCESS) {
                        response.close();
                    }

                    if (response != null && response.code() == HTTP_SUCCESS) {
                        Log.d(m_debug_prefix + "[updateEUListIfNeeded]", "Get EU list successfully");
                        try {
                            String responseStr = response.body().string();
                            if (!isEmptyOrNull(responseStr)) {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                // Stored as the raw string from the key, which isEUCountry later
                                // searches as plain text.
                                if (jsonObject.has(TAG_COUNTRY_LIST)) {
                                    Log.d(m_debug_prefix + "[updateEUListIfNeeded]", "Update EU list:" + jsonObject.getString(TAG_COUNTRY_LIST));
                                    String euCountryList = jsonObject.getString(TAG_COUNTRY_LIST);
                                    mPref.edit().putString(CL_EU_LIST, euCountryList).apply();
                                }

                                // The same day arithmetic as the policy refresh, kept under the
                                // list's own key so the two schedules are independent.
                                if (jsonObject.has(TAG_REFRESH_DAYS)) {
                                    Log.d(m_debug_prefix + "[updateEUListIfNeeded]", "Update EU list after " + jsonObject.getInt(TAG_REFRESH_DAYS) + " days");
                                    int refreshDays = jsonObject.getInt(TAG_REFRESH_DAYS);
                                    long nextRefreshTime = getTodayCalendar().getTimeInMillis();
                                    nextRefreshTime += refreshDays * DAY_MILLISECOND;
                                    mPref.edit().putLong(CL_EU_LIST_NEXT_REFRESH_TIME, nextRefreshTime).apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    // Order matters: the debug flag is read first so the threads pick the right endpoint, and
    // mPref is bound before the refresh helpers and the checks read it. The refreshes run in the
    // background, so this call may decide from previously stored values, with new data affecting
    // later calls.
    @NonNull
    public static PAGE_TYPE getShowingPageType(@NonNull Context context, String product_name) {
        isGDPRDebugMode(context);
        mPref = context.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        updateEUListIfNeeded(false);
        updatePrivacyIfNeeded(product_name, false);

        // A device outside the list, or a listed device that has accepted and has no changed flag,
        // gets None.
        if (isEUCountry()) {
            if (isFirstLaunch()) {
                return PAGE_TYPE.First_Launch;
            } else if (isPrivacyPolicyChanged()) {
                return PAGE_TYPE.Privacy_Policy_Changed;
            }
        }
        return PAGE_TYPE.None;
    }

    // Runs the check with the configured request name and, when a page is needed, starts
    // GDPRConfirmActivity with only the extras that are set.
    @NonNull
    public static PAGE_TYPE checkGDPRPrivacyPolicy(@NonNull Activity activity) {
        PAGE_TYPE pageType = getShowingPageType(activity, m_product_name_for_request);

        if (pageType == PAGE_TYPE.First_Launch
                || pageType == PAGE_TYPE.Privacy_Policy_Changed
                || pageType == PAGE_TYPE.Privacy_Policy_Checking_Expired) {
            Log.d(m_debug_prefix + "[checkGDPRPolicy]", "Show GDPR Permission at " + pageType);
            Intent intent = new Intent(activity, GDPRConfirmActivity.class);
            if (!isEmptyOrNull(m_product_name_for_request)) {
                intent.putExtra(kDISPLAY_PRODUCT_NAME_FOR_REQUEST, m_product_name_for_request);
            }

            if (!isEmptyOrNull(m_product_name_for_display)) {
                intent.putExtra(kDISPLAY_PRODUCT_NAME_FOR_DISPLAY, m_product_name_for_display);
            }

            if (!isEmptyOrNull(m_production_description)) {
                intent.putExtra(kDISPLAY_PRODUCT_DESCRIPTION, m_production_description);
            }

            // Portrait sends only the portrait id, Landscape only the landscape id, and Auto both,
            // each only when it is above 0.
            switch (m_orientation_mode) {
                case Portrait:
                    if (0 < m_background_resource_id_portrait) {
                        intent.putExtra(kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT, m_background_resource_id_portrait);
                    }
                    break;
                case Landscape:
                    if (0 < m_background_resource_id_landscape) {
                        intent.putExtra(kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE, m_background_resource_id_landscape);
                    }
                    break;
                case Auto:
                    if (0 < m_background_resource_id_portrait) {
                        intent.putExtra(kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT, m_background_resource_id_portrait);
                    }
                    if (0 < m_background_resource_id_landscape) {
                        intent.putExtra(kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE, m_background_resource_id_landscape);
                    }
                    break;
            }
            // False for the changed and expired cases, so the screen can tell a first consent from
            // a re-confirmation.
            intent.putExtra(kIS_FIRST_LAUNCH, (pageType == PAGE_TYPE.First_Launch));
            activity.startActivity(intent);
        } else {
            // When the confirm screen itself rechecks and nothing is needed, it closes; the pass
            // callback goes only to other activities.
            if (activity instanceof GDPRConfirmActivity) {
                activity.finish();
            } else {
                if (callBack != null)
                    callBack.onPass();
                Log.d(m_debug_prefix + "[checkGDPRPolicy]", "DO NOT need to show GDPR Permission");
            }
        }
        return pageType;
    }

    // Writes the flags through the activity's preferences but reads the date through mPref, so
    // getShowingPageType must already have run in this process. Clearing CHANGED here is what ends
    // the Privacy_Policy_Changed result.
    public static void acceptGDPR(@NonNull Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED, true).apply();
        sharedPreferences.edit().putBoolean(CL_IS_GDPR_PRIVACY_POLICY_CHANGED, false).apply();
        // If no server date is stored yet, today's date is stored instead, so a later server date
        // still raises the changed flag while one on or before today does not.
        if (mPref.getString(CL_PRIVACY_POLICY_LAST_MODIFIED, "").equals("")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            String localModified = simpleDateFormat.format(Calendar.getInstance().getTime());
            mPref.edit().putString(CL_PRIVACY_POLICY_LAST_MODIFIED, localModified).apply();
            Log.d(m_debug_prefix + "[acceptGDPR]", "Update localModified to now: " + mPref.getString(CL_PRIVACY_POLICY_LAST_MODIFIED, ""));
        }

        // onAccept always runs before onPass.
        if (callBack != null) {
            callBack.onAccept();
            callBack.onPass();
        }
    }

    // Zeroes every next refresh time so the next getShowingPageType fetches both sources, and
    // lowers the changed flag; acceptance and the stored date are kept.
    public static void cleanGDPRPolicyStatus(@NonNull Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(CL_IS_GDPR_PRIVACY_POLICY_CHANGED, false).apply();
        sharedPreferences.edit().putLong(CL_EU_LIST_NEXT_REFRESH_TIME, 0).apply();
        sharedPreferences.edit().putLong(CL_PRIVACY_POLICY_NEXT_REFRESH_TIME, 0).apply();
        sharedPreferences.edit().putLong(CL_PRIVACY_POLICY_NEXT_FORCE_REFRESH_TIME, 0).apply();
    }

    // Also clears acceptance and the stored date, so the next check on a listed device returns
    // First_Launch.
    public static void flushGDPRStatus(@NonNull Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        cleanGDPRPolicyStatus(activity);
        sharedPreferences.edit().putBoolean(CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED, false).apply();
        sharedPreferences.edit().putString(CL_PRIVACY_POLICY_LAST_MODIFIED, "").apply();
    }

    public static void setConfirmPageCallBack(ConfirmPageCallBack confirmPageCallBack) {
        callBack = confirmPageCallBack;
    }

    // Stores the new mode and resets the refresh times, so the next run fetches from the endpoints
    // this mode selects.
    public static void setGDPRDebugMode(boolean is_debug_mode, @NonNull Activity activity) {
        m_is_debug_mode = is_debug_mode;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(GDPRHandler.class.getSimpleName(), Context.MODE_PRIVATE);
        cleanGDPRPolicyStatus(activity);
        sharedPreferences.edit().putBoolean(CL_GDPR_DEBUG_MODE, is_debug_mode).apply();
        // Terminates the process shortly after the new mode is saved
        killAppHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 100);
    }

    public static ORIENTATION_MODE getOrientationMode() {
        return m_orientation_mode;
    }

    public static TITLE_POSITION getTitlePosition() {
        return m_title_position;
    }

    public static void setOrientationMode(ORIENTATION_MODE m_orientation_mode) {
        GDPRHandler.m_orientation_mode = m_orientation_mode;
    }

    public static void setTitlePosition(TITLE_POSITION m_title_position) {
        GDPRHandler.m_title_position = m_title_position;
    }

    // A null or empty name is neither put into the Intent nor appended to the policy URL.
    public static void setProductNameForRequest(String productName) {
        GDPRHandler.m_product_name_for_request = productName;
    }

    public static void setProductNameForDisplay(String productName) {
        GDPRHandler.m_product_name_for_display = productName;
    }

    public static void setProductDescription(String m_production_description) {
        GDPRHandler.m_production_description = m_production_description;
    }

    // Pass 0 or less to send no portrait background.
    public static void setBackgroundResourceForPortrait(int resourceId) {
        GDPRHandler.m_background_resource_id_portrait = resourceId;
    }

    // Pass 0 or less to send no landscape background; the id is used only in Landscape and Auto
    // modes.
    public static void setBackgroundResourceForLandscape(int resourceId) {
        GDPRHandler.m_background_resource_id_landscape = resourceId;
    }
}
