package com.torletro.yousnap.util;

import com.torletro.yousnap.App;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabHelper;

/**
 * The older name of App's shared objects, used by the older editor classes; it hands on to App.
 */
public class AppContextProvider {
    private AppContextProvider() {
    }

    public static DocumentManager getDocumentManager() {
        return App.getDocumentManager();
    }

    public static IabHelper getIabHelper() {
        return App.getIabHelper();
    }

    public static void touchIabHelper() {
        App.initIabHelper();
    }
}
