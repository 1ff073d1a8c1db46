/*
 * Builds a fake page photo for editor tests and returns its file path. It paints an 800 x 600
 * bitmap dark, draws a light four-cornered sheet and a red bar on it, and saves the result as a
 * JPEG at quality 95.
 */
package com.torletro.yousnap.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;

/** A page photo: a light sheet with a dark bar on a dark desk, written as JPEG. */
class EditorTestSupport {
    static String pageJpeg(String path) throws Exception {
        // A path starting with "/" is used as it is; any other path is resolved under the
        // Robolectric application's cache directory.
        File f = path.startsWith("/") ? new File(path)
                : new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), path);
        // Creating the parent directories lets callers pass nested relative paths.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 50, 45));
        Path sheet = new Path();
        sheet.moveTo(150, 80);
        sheet.lineTo(650, 120);
        sheet.lineTo(700, 520);
        sheet.lineTo(100, 480);
        sheet.close();
        Paint p = new Paint();
        p.setColor(Color.rgb(235, 230, 220));
        c.drawPath(sheet, p);
        p.setColor(Color.rgb(200, 30, 30));
        c.drawRect(300, 250, 500, 270, p);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return f.getPath();
    }
}
