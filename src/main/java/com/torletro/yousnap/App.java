package com.torletro.yousnap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.torletro.yousnap.firebase.RemoteConfig;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabConstants;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.util.AppRating;

import java.util.HashMap;

/**
 * The application: holds the app context, the one open DocumentManager and the billing helper.
 */
public class App extends Application {
    private static final String TAG = "App";

    private static Context sContext = null;
    private static DocumentManager sDocumentManager = null;
    private static IabHelper sIabHelper = null;
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // PreferenceHolder and SensorUtil read the context when their classes load.
        sContext = this;
        sDocumentManager = new DocumentManager(this).open();
        RemoteConfig.init(R.xml.remote_config_defaults, false, 3600);
        initIabHelper();
    }

    public static Context getContext() {
        return sContext;
    }

    public static Resources getRes() {
        return sContext.getResources();
    }

    public static DocumentManager getDocumentManager() {
        return sDocumentManager;
    }

    /**
     * The billing helper, or null before initIabHelper().
     */
    public static IabHelper getIabHelper() {
        return sIabHelper;
    }

    /**
     * Builds the billing helper once and starts its setup; later calls do nothing.
     */
    public static synchronized void initIabHelper() {
        if (sIabHelper != null || sContext == null)
            return;
        String key = IabConstants.publicKey1 + IabConstants.publicKey2 + IabConstants.publicKey3
                + IabConstants.publicKey4 + IabConstants.publicKey5 + IabConstants.publicKey6
                + IabConstants.publicKey7 + IabConstants.publicKey8 + IabConstants.publicKey9;
        sIabHelper = new IabHelper(sContext, key);
        sIabHelper.startSetup(IabListener.onIabSetupFinishedListener);
    }

    public static void showToast(int resId) {
        Toast.makeText(sContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text) {
        Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the app's store page.
     */
    public static void visitGooglePlay(Activity activity) {
        AppRating.rateNow(activity);
    }

    /**
     * The typeface of an asset font file, loaded once; null when the asset is missing.
     */
    public static Typeface getCustomFontTypeface(Context context, String fontName) {
        synchronized (sTypefaces) {
            if (!sTypefaces.containsKey(fontName)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no font asset " + fontName);
                }
                sTypefaces.put(fontName, typeface);
            }
            return sTypefaces.get(fontName);
        }
    }
}
