/*
 * Static helpers for the app. They cover info, upgrade and abandon dialogs handed to
 * DialogManager, storage folder paths built from preferences, and screen, memory, package and
 * network queries. There is also click debouncing and size arithmetic for fitting or cropping an
 * image into a view. The only shared state is the last shown info dialog and the last click time.
 * Folder getters join getRootPath with a PreferenceHolder value.
 */
package com.torletro.yousnap.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.torletro.yousnap.App;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util
{
    private static final String TAG = "Util";

    public interface OnLoadFinishedListener
    {
        public void onLoadFinished();
    }

    public interface OnDeleteCompleteListener
    {
        public void onDeleteComplete();
    }
    
    /**
     * The older classes' log calls (Util.Log.d/i/e), handed on to android.util.Log.
     */
    public static class Log
    {
        public static void d(String tag, String msg)
        {
            android.util.Log.d(tag, msg);
        }

        public static void i(String tag, String msg)
        {
            android.util.Log.i(tag, msg);
        }

        public static void e(String tag, String msg)
        {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * The info dialog shown last through Util, for dismissInfoDialog.
     */
    private static WeakReference<Dialog> s_InfoDialog = null;

    public static void showInfoDialog(Activity activity, int titleResId, int msgResId, DialogInterface.OnClickListener onYesAction)
    {
        // Resolves the message resource to a string and delegates to the String overload, so the
        // dialog is tracked the same way.
        showInfoDialog(activity, titleResId, activity.getResources().getString(msgResId), onYesAction);
    }

    public static Dialog showInfoDialog(Activity activity, int titleResId, String msg, DialogInterface.OnClickListener onYesAction)
    {
        Dialog dialog = DialogManager.showInfoDialog(activity, titleResId, msg, onYesAction);
        // A weak reference lets the dialog and its activity be collected; each call replaces the
        // one tracked before.
        s_InfoDialog = new WeakReference<>(dialog);
        return dialog;
    }

    /**
     * Dismisses the info dialog shown last, if it is still showing.
     */
    public static void dismissInfoDialog()
    {
        Dialog dialog = (s_InfoDialog != null) ? s_InfoDialog.get() : null;
        // The reference is cleared first, so a second call does nothing even if dismissing fails.
        s_InfoDialog = null;
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                // An IllegalArgumentException from dismiss is logged instead of passed to the
                // caller.
                dialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, "dismissInfoDialog: " + e.getMessage());
            }
        }
    }

    public static void showUpgradeDialog(int layoutResId, Activity activity, DialogInterface.OnClickListener onPositiveBtnClick,
                                         DialogInterface.OnClickListener onNegativeBtnClick, DialogInterface.OnDismissListener onDismiss)
    {
        DialogManager.showUpgradeDialog(layoutResId, activity, onPositiveBtnClick, onNegativeBtnClick, onDismiss);
    }

    public static void showAbandonDialog(Activity activity, int titleResId, int msgResId,
                                         DialogInterface.OnClickListener onAbandonBtnClick, DialogInterface.OnClickListener onSaveBtnClick)
    {
        DialogManager.showAbandonDialog(activity, titleResId, msgResId, onAbandonBtnClick, onSaveBtnClick);
    }

    /**
     * Shared by isFastClick and updateClickFinishTime; volatile so every thread reads the latest
     * write.
     */
    private static volatile long lastClickTime = 0;
    private static final long FAST_CLICK_THRESHOLD_MS = 700;
    
    private Util()
    {
    }

    public static String generateFileNameByDate()
    {
        // Gives an 18-character name: 8 date digits, an underscore, then hours, minutes, seconds
        // and milliseconds, in the default time zone; a new formatter per call means no
        // SimpleDateFormat is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        Date date = new Date();

        return dateFormat.format(date);
    }

    public static long getAvailableMemory(Activity activity)
    {
        long nAvailMem = 0L;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        am.getMemoryInfo(memoryInfo);
        // Log here resolves to the nested Util.Log, which forwards to android.util.Log.
        Log.i(TAG, " memoryInfo.availMem " + memoryInfo.availMem + "\n");
        Log.i(TAG, " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
        Log.i(TAG, " memoryInfo.threshold " + memoryInfo.threshold + "\n");

        // When the system reports low memory, -1 is returned instead of a byte count, so callers
        // must test for a negative value.
        if (memoryInfo.lowMemory)
        {
            nAvailMem = -1L;
        }
        else
        {
            nAvailMem = memoryInfo.availMem;
        }

        return nAvailMem;
    }

    public static String getPdfFolderPath()
    {
        // The preference value is appended with no separator, so it must begin with one; a null
        // value makes concat throw NullPointerException.
        return getRootPath().concat(PreferenceHolder.instance().getValue("pref_application_setting_pdf_folder"));
    }
    
    public static String getPdfThumbnailFolderPath()
    {
        // Thumbnails live in a hidden subfolder of the PDF folder.
        return getRootPath().concat(PreferenceHolder.instance().getValue("pref_application_setting_pdf_folder"))
                .concat("/.thumbnail");
    }

    public static String getRootPath()
    {
        // Falls back to the system root directory when external storage is not mounted, including
        // when it is mounted read-only.
        String filePath = Environment.getRootDirectory().getPath();

        // try to use external storage first
        if (hasExternalStorage())
            filePath = Environment.getExternalStorageDirectory().getPath();

        return filePath;
    }
    
    public static int getScreenOrientation(Context context)
    {
        // Returns a Configuration.ORIENTATION_* constant, not an angle.
        return context.getResources().getConfiguration().orientation;
    }
    
    public static int[] getScreenSize(Context context)
    {
        // Width and height in pixels of the default display, in that order; a null context gives {
        // 0, 0 }.
        int[] sizeScreen = new int[] { 0, 0 };
        if (context != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            sizeScreen[0] = metrics.widthPixels;
            sizeScreen[1] = metrics.heightPixels;
        }
        return sizeScreen;
    }

    public static String getSkewedFolderPath()
    {
        return getRootPath().concat(PreferenceHolder.instance().getValue("pref_application_setting_crop_folder"));
    }
    
    public static String getSourceFolderPath()
    {
        return getRootPath().concat(PreferenceHolder.instance().getValue("pref_application_setting_source_folder"));
    }
    
    public static int getStatusBarHeight(Activity activity)
    {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found, and the result stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = activity.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public static int getVersionCode(Context context)
    {
        int version = 1;

        try
        {
            // The package name comes from App.getContext(), but the lookup uses the caller's
            // package manager; if the package is not found, 1 is returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = info.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return version;
    }

    public static String getVersionName(Context context)
    {
        String version = "";
        
        try
        {
            // If the package is not found, an empty string is returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = info.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }
        
        return version;
    }

    public static boolean hasExternalStorage()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns if running on Android 2.2 or above.
     */
    public static boolean hasFroyo()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns if running on Android 2.3 or above.
     */
    public static boolean hasGingerbread()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    /**
     * Returns if running on Android 2.3.3 or above.
     */
    public static boolean hasGingerbreadMR1()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Returns if running on Android 3.0 or above.
     */
    public static boolean hasHoneycomb()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Returns if running on Android 3.1 or above.
     */
    public static boolean hasHoneycombMR1()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Returns if running on Android 4.1 or above.
     */
    public static boolean hasJellyBean()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAskBeforeExportPDF()
    {
        // True when either PDF preference is set to ask before export.
        return isAskForPageDirection() || isAskForPageSize();
    }

    public static boolean isAskForPageDirection()
    {
        boolean result = false;
        PreferenceHolder holder = PreferenceHolder.instance();
        String value = holder.getValue("pref_pdf_page_direction");
        // A missing preference, returned as null, counts as not asking.
        if (value != null && value.equals(PreferenceHolder.ASK_REMEMBER_ME_VALUE))
            result = true;
        return result;
    }
    
    public static boolean isAskForPageSize()
    {
        boolean result = false;
        PreferenceHolder holder = PreferenceHolder.instance();
        String value = holder.getValue("pref_pdf_page_size");
        // Same rule as isAskForPageDirection, applied to the page size key.
        if (value != null && value.equals(PreferenceHolder.ASK_REMEMBER_ME_VALUE))
        {
            result = true;
        }
        return result;
    }
    
    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();

        // Unlike hasExternalStorage and isExternalStorageWritable, this also accepts a read-only
        // mount.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Every call stores the current time, so a run of clicks each under 700 ms apart all count as
     * fast. Example: calls at 1000, 1500 and 2300 ms give false, then true (500), then false
     * (800). The first call compares with 0 and a clock that went backwards gives a negative
     * duration; both return false.
     */
    public static boolean isFastClick()
    {
        boolean result = false;
        long time = System.currentTimeMillis();
        long duration = time - lastClickTime;
        lastClickTime = time;
        if (0 <= duration && duration < FAST_CLICK_THRESHOLD_MS)
        {
            result = true;
        }
        return result;
    }
    
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and false; a connection still being set up already counts
        // as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }
    
    public static void makeFolders(String path)
    {
        // Only the parent folders of the path are created, not the path itself: "/a/b/c.pdf"
        // creates "/a/b". A path with no parent makes getParent return null, and new File(null)
        // throws NullPointerException.
        File file = new File(new File(path).getParent());
        if (!file.exists())
            file.mkdirs();
    }
    
    public static float preventDivideZero(float value)
    {
        float newValue = value;

        // Both 0f and -0f equal 0f here and become the smallest positive float; other values pass
        // through unchanged.
        if (newValue == 0f)
        {
            newValue = Float.MIN_VALUE;
        }
        return newValue;
    }

    public static float[] resizeToCenterCrop(float[] srcSize, float[] viewSize)
    {
        float newSize[] = new float[2];

        // Scales the source so it covers the whole view. Example: source 100x200, view 300x300:
        // ratioY 1.5 gives width 150 < 300, so the result is 300 x 600. Source 200x100 gives 600 x
        // 300.
        float ratioX = viewSize[0] / srcSize[0];
        float ratioY = viewSize[1] / srcSize[1];

        newSize[0] = viewSize[0];
        newSize[1] = viewSize[1];

        if (srcSize[0] * ratioY < viewSize[0])
        {
            newSize[0] = viewSize[0];
            newSize[1] = srcSize[1] * ratioX;
        }
        else
        {
            newSize[0] = srcSize[0] * ratioY;
            newSize[1] = viewSize[1];
        }
        return newSize;
    }

    public static float[] resizeToFitRegion(float[] srcSize, float[] viewPortSize)
    {
        // Returns width, height and scale for fitting the source inside the viewport, using the
        // smaller ratio. Example: source 200x100, viewport 300x300: ratioX 1.5 < ratioY 3, so the
        // result is 300, 150, 1.5.
        float result[] = new float[3];

        float ratioX = viewPortSize[0] / srcSize[0];
        float ratioY = viewPortSize[1] / srcSize[1];

        result[0] = viewPortSize[0];
        result[1] = viewPortSize[1];
        result[2] = 1.0f;

        if (ratioX >= ratioY)
        {
            result[0] = srcSize[0] * ratioY;
            result[2] = ratioY;
        }
        else
        {
            result[1] = srcSize[1] * ratioX;
            result[2] = ratioX;
        }

        return result;
    }
    
    public static void updateClickFinishTime()
    {
        // Restarts the window, so an isFastClick call within 700 ms of this returns true.
        Util.lastClickTime = System.currentTimeMillis();
    }
}
