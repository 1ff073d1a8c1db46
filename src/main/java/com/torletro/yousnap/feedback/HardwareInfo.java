/*
 * Gathers build, locale, display, memory and storage figures into a list of lines, then writes
 * them through FileUtilsFeedback into the cache directory it picks. When memory info can't be had,
 * that line is left out; when storage can't be read, its line says unknown. Only a missing
 * directory or a failed write gives null.
 */
package com.torletro.yousnap.feedback;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a plain-text summary of the device to a file that goes with the feedback as its last
 * attachment.
 */
class HardwareInfo {
    /**
     * A fixed name, so every call targets the same file in the chosen directory.
     */
    private static final String FILE_NAME = "DeviceInfo.txt";

    private HardwareInfo() {
    }

    /**
     * @return the written file in the available cache directory, or null when there is none or
     * writing fails
     */
    static File dumpDeviceInfoToCacheDir(Context context) {
        File dir = FileUtilsFeedback.getAvailableCacheDirectory(context);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, FILE_NAME);
        List<String> lines = new ArrayList<>();
        // Locale.US keeps this timestamp in ASCII digits whatever the device locale is.
        lines.add("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        lines.add("App version: 2.3.3");
        lines.add("Manufacturer: " + Build.MANUFACTURER);
        lines.add("Brand: " + Build.BRAND);
        lines.add("Model: " + Build.MODEL);
        lines.add("Device: " + Build.DEVICE);
        lines.add("Product: " + Build.PRODUCT);
        lines.add("Hardware: " + Build.HARDWARE);
        lines.add("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        lines.add("Build: " + Build.DISPLAY);
        lines.add("Locale: " + Locale.getDefault());
        lines.add("Time zone: " + TimeZone.getDefault().getID());

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lines.add("Display: " + dm.widthPixels + "x" + dm.heightPixels + ", density " + dm.density
                + " (" + dm.densityDpi + " dpi)");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Byte counts are divided by 1024 twice into whole megabytes, dropping the remainder;
            // for example, 3,221,225,472 bytes gives 3072 MB.
            lines.add("Memory: " + mi.availMem / 1024 / 1024 + " MB free of " + mi.totalMem / 1024 / 1024 + " MB");
        }
        try {
            // StatFs throws IllegalArgumentException for a path it can't read. The line then says
            // unknown instead of failing the whole dump.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            lines.add("Storage: " + stat.getAvailableBytes() / 1024 / 1024 + " MB free of "
                    + stat.getTotalBytes() / 1024 / 1024 + " MB");
        } catch (IllegalArgumentException e) {
            lines.add("Storage: unknown");
        }

        // The lines are copied into an array sized to the list; a failed write returns null
        // instead of the file.
        if (!FileUtilsFeedback.writeToFile(file, false, lines.toArray(new String[lines.size()]))) {
            return null;
        }
        return file;
    }
}
