/*
 * Serves one process-wide instance that wraps a single Picasso object and keeps its Java-side
 * state: the last image path, four cached corner points, a two-int suggested size and the output
 * mode. Each operation except saveImage calls load() before its native call. setImageSource is the
 * entry point: it unloads when the path differs from the last one, hands the path to native code,
 * and reads four detected corners into the cache. It then sends those corners straight back
 * through setCornersPos, which fills the suggested size. getSkewedImage builds an ARGB_8888 Bitmap
 * of the requested size from the native output, read either as a byte buffer or as an int array.
 */
package com.torletro.yousnap.module;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.IntRange;
import android.util.Log;

import com.torletro.yousnap.util.TicTac2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class PicassoHolder {
    /**
     * Source-only marker whose 0 to 3 range matches ORIGINAL through GRAY_SCALE; UNSET (-1) lies
     * outside it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntRange(from = 0, to = 3)
    public @interface EnhanceModeInt {
    }

    public static class EnhanceMode {
        public static final int ORIGINAL = 0;
        public static final int UNSET = -1;
        public static final int HIGH_CONTRAST = 1;
        public static final int MODERATE = 2;
        public static final int GRAY_SCALE = 3;
        /**
         * Names are indexed by mode value, so their order must stay ORIGINAL, HIGH_CONTRAST,
         * MODERATE, GRAY_SCALE.
         */
        private static final String str[] = {"ORIGINAL", "HIGH_CONTRAST", "MODERATE", "GRAY_SCALE"};

        /**
         * Only 0 to 3 map to a name; UNSET or any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String asString(int c) {
            return str[c];
        }
    }

    private static final String TAG = "PicassoHolder";
    private static final boolean DEBUG = false;

    /**
     * The body is empty, so every log call in this class discards its message.
     */
    private static void log(String format, Object... args) {
    }

    /**
     * The last path passed to setImageSource, compared with the next one to decide whether to
     * unload.
     */
    private String srcImagePath;

    /**
     * Created eagerly at class initialization, and its constructor creates the Picasso object,
     * which triggers the library loading.
     */
    private static PicassoHolder me = new PicassoHolder();
    private Picasso m_Picasso = null;
    private int m_ProcessMode = ProcessMode.ByteMode;
    /**
     * Filled in place by setImageSource with the natively detected corners, and read by
     * getCornersPos.
     */
    private Point[] m_pointCornersPos = new Point[4];
    /**
     * Written by native code inside setCornersPos and handed out only as a copy.
     */
    private int[] m_iaSuggestSize = new int[2];

    private TicTac2 tt = new TicTac2();

    @Retention(RetentionPolicy.SOURCE)
    @IntRange(from = 0, to = 1)
    public @interface ProcessModeInt {
    }

    public static class ProcessMode {
        public static final int ByteMode = 0;
        public static final int PixelMode = 1;
    }

    public static PicassoHolder instance() {
        return me;
    }

    private PicassoHolder() {
        m_Picasso = new Picasso();
        // Each Point is created once, so later set calls overwrite it in place.
        for (int i = 0; i < m_pointCornersPos.length; ++i)
            m_pointCornersPos[i] = new Point();
        tt.setLog(false);
    }

    public void load() {
        m_Picasso.nativePicassoLoad();
    }

    public void unload() {
        m_Picasso.nativePicassoUnload();
    }

    public String getSrcImagePath() {
        return srcImagePath;
    }

    public void setEnhanceMode(int enhanceMode) {
        load();
        // UNSET reaches native code as ORIGINAL, so -1 is never passed on.
        if (enhanceMode == EnhanceMode.UNSET) {
            enhanceMode = EnhanceMode.ORIGINAL;
        }

        tt.tic();
        m_Picasso.nativeSetAutoNoteEnhanceMode(enhanceMode);
        tt.tac("PCS set Enhance mode");
    }

    public int[] getSuggestSize() {
        return m_iaSuggestSize.clone();
    }

    /**
     * Null against null counts as unchanged, and null against a path as changed; otherwise strings
     * compare by content, so passing "a.jpg" again gives false.
     */
    private boolean isPathChanged(String uri) {
        if (srcImagePath == null) {
            return uri != null;
        }
        return !srcImagePath.equals(uri);
    }

    public boolean setImageSource(String imageSource, ImageInfo outImageInfo) {
        log("PCS setImageSource");
        boolean isPathChanged = isPathChanged(imageSource);
        log("set src : " + imageSource);
        log("old src : " + srcImagePath);
        if (isPathChanged) {
            unload();
        }
        load();

        tt.tic();
        // Recorded before the native call, so a failed source keeps the new path and a retry with
        // that path will not unload.
        srcImagePath = imageSource;
        boolean isSourceSet = m_Picasso.nativeSetAutoNoteImageSource(imageSource, outImageInfo);
        tt.tac("PCS set AutoNote ImgSrc");
        if (!isSourceSet) {
            Log.e(TAG, "Memory allocation exception occurred.");
            return false;
        }

        // Native code writes four x,y pairs here as x0,y0,x1,y1,x2,y2,x3,y3.
        int[] cornersPos = new int[4 * 2];
        m_Picasso.nativeGetAutoNoteCorners(cornersPos);

        // i steps through the four points while j steps by two, so point 2 takes cornersPos[4] and
        // cornersPos[5].
        for (int i = 0, j = 0; i < 4; ++i, j = j + 2)
            m_pointCornersPos[i].set(cornersPos[j], cornersPos[j + 1]);
        // Passing the cache itself sends the detected corners back to native code and fills
        // m_iaSuggestSize.
        setCornersPos(m_pointCornersPos);
        return true;
    }

    /**
     * The points go to native code only; unless the caller passes the cache array, getCornersPos
     * still returns the corners found by setImageSource.
     */
    public void setCornersPos(Point[] pointCornersPos) {
        load();

        tt.tic();

        int[] corners = expandPointsToIntArray(pointCornersPos);
        m_Picasso.nativeSetAutoNoteCorners(corners, m_iaSuggestSize);
        tt.tac("PCS setCornersPos");
    }

    /**
     * Flattens the first four points into eight ints: (10,20),(30,40),(50,60),(70,80) gives
     * 10,20,30,40,50,60,70,80. A null array yields null, fewer than four points throws, and extra
     * points are ignored.
     */
    private int[] expandPointsToIntArray(Point[] pointCornersPos) {
        int[] corners = null;
        if (pointCornersPos != null) {
            corners = new int[4 * 2];
            for (int i = 0, j = 0; i < 4; ++i) {
                corners[j++] = pointCornersPos[i].x;
                corners[j++] = pointCornersPos[i].y;
            }
        }
        return corners;
    }

    /**
     * Copies the cached coordinates into the caller's points, which must be four non-null Point
     * objects.
     */
    public void getCornersPos(Point[] pointCornersPos) {
        for (int i = 0, j = 0; i < 4; ++i, j = j + 2)
            pointCornersPos[i].set(m_pointCornersPos[i].x, m_pointCornersPos[i].y);
    }

    public Bitmap getSkewedImage(int resultWidth, int resultHeight) {
        log("PCS getSkewedImage");

        // check width and height whether it is suitable.
        if (resultWidth == 0 || resultHeight == 0) {
            Log.e(TAG, "Width = " + resultWidth + ", Height = " + resultHeight + " should > 0 for skewed image.");
            return null;
        }

        Bitmap bmp = null;
        load();
        tt.tic();

        if (m_ProcessMode == ProcessMode.ByteMode) {
            // The row step is 4*width bytes because ARGB_8888 uses four bytes per pixel; width
            // 1000 gives 4000 bytes per row.
            ByteBuffer buffer = m_Picasso.nativeGetAutoNoteImageBufferByCorners(resultWidth, resultHeight, 4 * resultWidth);
            bmp = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buffer);
            // Released only after copyPixelsFromBuffer, by which point the Bitmap holds its own
            // copy of the pixels.
            m_Picasso.nativeReleaseAutoNoteImageBuffer();
        } else if (m_ProcessMode == ProcessMode.PixelMode) {
            // One int per pixel, so a 1000 by 500 result needs 500,000 ints.
            int[] pixels = new int[resultWidth * resultHeight];

            m_Picasso.nativeGetAutoNoteImageArrayByCorners(resultWidth, resultHeight, 4 * resultWidth, pixels);

            bmp = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array holds the rows back to back with no
            // padding.
            bmp.setPixels(pixels, 0, resultWidth, 0, 0, resultWidth, resultHeight);
        }


        // If m_ProcessMode is neither mode, no Bitmap is made and null is returned.
        tt.tac("PCS getSkewedImage");

        return bmp;
    }

    /**
     * Unlike the other operations this does not call load() first. Returns false when the image
     * could not be written.
     */
    public boolean saveImage(String output_path, int width, int height, int rowStep, int flag) {
        tt.tic();
        boolean saved = m_Picasso.nativeSaveAutoNoteImage(output_path, width, height, rowStep, flag);
        tt.tac("PCS save Auto Note Image");
        return saved;
    }

    /**
     * The value is not checked; getSkewedImage returns null for anything other than ByteMode or
     * PixelMode.
     */
    public void setProcessMode(int mode) {
        m_ProcessMode = mode;
    }
}
