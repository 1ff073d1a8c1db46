/*
 * Tests page detection and flattening through the PicassoHolder returned by instance(), using
 * synthetic 800 x 600 JPEGs drawn with Android graphics. A page image is loaded with
 * setImageSource. The corners, the suggested size, the saved flattened JPEG and the flattened
 * bitmap are then read from the holder for that image. The tests check the found corners against
 * the drawn quadrilateral, the full-frame fallback for an image with no page, rejection of a
 * non-JPEG file, and colour and grey output in both process modes.
 */
package com.torletro.yousnap.module;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The native page detection and flattening (stubs/native/picasso.c) through PicassoHolder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativePicassoTest {
    /**
     * Corner x, y pairs in the order top-left, top-right, bottom-right, bottom-left; the corner
     * test expects them back in this order.
     */
    private static final int[] QUAD = {150, 80, 650, 120, 700, 520, 100, 480};

    /** An 800 x 600 JPEG: a light quadrilateral (QUAD, or none) with a dark bar on a dark ground. */
    static String makeJpeg(String name, boolean withPage) throws Exception {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 50, 45));
        Paint p = new Paint();
        if (withPage) {
            Path path = new Path();
            path.moveTo(QUAD[0], QUAD[1]);
            // Lines run to the remaining three corners, and close() joins the last one back to the
            // first.
            for (int i = 2; i < 8; i += 2) path.lineTo(QUAD[i], QUAD[i + 1]);
            path.close();
            p.setColor(Color.rgb(235, 230, 220));
            c.drawPath(path, p);
            p.setColor(Color.rgb(200, 30, 30));
            // The bar lies wholly inside the quadrilateral, so it is part of the flattened page.
            c.drawRect(300, 250, 500, 270, p);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return f.getPath();
    }

    private static Point[] corners() {
        Point[] pts = new Point[4];
        // Each slot gets a Point before getCornersPos receives the array.
        for (int i = 0; i < 4; i++) pts[i] = new Point();
        PicassoHolder.instance().getCornersPos(pts);
        return pts;
    }

    @Test
    public void detectsThePageCorners() throws Exception {
        ImageInfo info = new ImageInfo();
        assertTrue(PicassoHolder.instance().setImageSource(makeJpeg("page.jpg", true), info));
        assertEquals(800, info.width);
        assertEquals(600, info.height);
        Point[] pts = corners();
        for (int i = 0; i < 4; i++) {
            // Each detected corner must be within 6 pixels of the drawn one.
            assertEquals("x" + i, QUAD[2 * i], pts[i].x, 6);
            assertEquals("y" + i, QUAD[2 * i + 1], pts[i].y, 6);
        }
    }

    @Test
    public void plainOrUnreadableImages() throws Exception {
        PicassoHolder holder = PicassoHolder.instance();
        ImageInfo info = new ImageInfo();
        assertTrue(holder.setImageSource(makeJpeg("plain.jpg", false), info));
        Point[] pts = corners();
        // With no page found, the corners span the whole image, (0, 0) to (800, 600), and the
        // suggested size is the image size.
        assertEquals(new Point(0, 0), pts[0]);
        assertEquals(new Point(800, 600), pts[2]);
        assertArrayEquals(new int[]{800, 600}, holder.getSuggestSize());

        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.jpg");
        try (FileOutputStream o = new FileOutputStream(bad)) {
            o.write("not a jpeg".getBytes());
        }
        // Bytes that are not a JPEG make setImageSource return false.
        assertFalse(holder.setImageSource(bad.getPath(), info));
    }

    @Test
    public void savesTheFlattenedPage() throws Exception {
        PicassoHolder holder = PicassoHolder.instance();
        ImageInfo info = new ImageInfo();
        holder.setImageSource(makeJpeg("page2.jpg", true), info);
        holder.setEnhanceMode(PicassoHolder.EnhanceMode.MODERATE);
        int[] size = holder.getSuggestSize();
        assertEquals(600, size[0], 10);
        // These match the longer edge of each opposite pair: the bottom is about 601 against a top
        // of 502, and both sides are about 403.
        assertEquals(400, size[1], 10);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "skewed.jpg");
        holder.saveImage(out.getPath(), size[0], size[1], size[0] * 4, info.colorspace);
        Bitmap page = BitmapFactory.decodeFile(out.getPath());
        assertEquals(size[0], page.getWidth());
        assertEquals(size[1], page.getHeight());
        // the flattened page is the paper alone: its corners are light, not the dark ground
        assertTrue(Color.red(page.getPixel(10, 10)) > 200);
        // Paper red is 235 and ground red is 40, so a value above 200 means paper.
        assertTrue(Color.red(page.getPixel(size[0] - 10, size[1] - 10)) > 200);
    }

    /** The page as a bitmap in both process modes: the red bar in colour, then in grey. */
    @Test
    public void skewedImageInColourAndGrey() throws Exception {
        PicassoHolder holder = PicassoHolder.instance();
        holder.setImageSource(makeJpeg("page3.jpg", true), new ImageInfo());
        for (int mode : new int[]{PicassoHolder.ProcessMode.ByteMode, PicassoHolder.ProcessMode.PixelMode}) {
            holder.setProcessMode(mode);
            holder.setEnhanceMode(PicassoHolder.EnhanceMode.ORIGINAL);
            Bitmap bmp = holder.getSkewedImage(120, 80);
            int reddest = 0;
            for (int y = 0; y < 80; y++)
                for (int x = 0; x < 120; x++) {
                    int c = bmp.getPixel(x, y);
                    // Red minus blue is 170 for the bar, 15 for the paper and negative for the
                    // ground, so only the bar can pass 100.
                    reddest = Math.max(reddest, Color.red(c) - Color.blue(c));
                }
            assertTrue("mode " + mode + ": the bar is red", reddest > 100);

            holder.setEnhanceMode(PicassoHolder.EnhanceMode.GRAY_SCALE);
            bmp = holder.getSkewedImage(120, 80);
            int darkest = 255;
            for (int y = 0; y < 80; y++)
                for (int x = 0; x < 120; x++) {
                    int c = bmp.getPixel(x, y);
                    // Grey output has equal red, green and blue in every pixel.
                    assertEquals(Color.red(c), Color.green(c));
                    assertEquals(Color.red(c), Color.blue(c));
                    darkest = Math.min(darkest, Color.red(c));
                }
            assertTrue("the red bar shows as dark grey", darkest < 150);
        }
        // The loop leaves the holder in pixel mode, so byte mode is set back for later uses of the
        // holder.
        holder.setProcessMode(PicassoHolder.ProcessMode.ByteMode);
    }
}
