/*
 * Tests FingerPaintManager directly, with no view involved. Strokes go in through the start,
 * update and end calls, and are checked by rendering them into fresh transparent bitmaps and
 * probing pixels. The tests cover undo and redo together with the dirty flag across save, restore
 * and clear. They also cover a save-and-load round trip of four stroke types, and mapping a stroke
 * on a rotated display frame back onto the unrotated image. setUp resets the manager before each
 * test so strokes from one test cannot show up in the next.
 */
package com.torletro.yousnap.editor;

import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintObject;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final FingerPaintManager m = FingerPaintManager.instance();

    @Before public void setUp() {
        m.reset();
        m.setPaintColor(Color.RED);
        m.setPaintSize(4f);
    }

    /**
     * Feeds one stroke in this call order: set the type, start at the first point, update once at
     * the midpoint, end at the second point, then resetCurObject before the next stroke. For
     * (10,10)-(30,30) the midpoint is (20,20).
     */
    private void stroke(int type, float x0, float y0, float x1, float y1) {
        m.setPaintType(type);
        m.startNewObject(x0, y0, "");
        m.updateCurObject((x0 + x1) / 2, (y0 + y1) / 2);
        m.endCurObject(x1, y1);
        m.resetCurObject();
    }

    private Bitmap render(int w, int h, int degree) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        m.drawAllObject(new Canvas(b), degree);
        return b;
    }

    /**
     * New ARGB_8888 bitmaps start fully transparent, so every pixel with non-zero alpha was
     * touched by a stroke.
     */
    private static int painted(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) != 0) n++;
        return n;
    }

    @Test public void undoRedoOrderAndDirtyState() {
        m.setCanvasSize(100, 100);
        assertFalse(m.isDirty());
        stroke(FingerPaintObject.PAINT_FRAME, 10, 10, 30, 30);   // A
        stroke(FingerPaintObject.PAINT_FRAME, 60, 60, 90, 90);   // B
        assertTrue(m.isDirty());
        m.saveEdit();
        assertFalse(m.isDirty());

        // (10,20) lies on the left edge of frame A and (60,75) on the left edge of frame B, so
        // each probe shows whether one frame is present.
        m.undo();                                                 // B is gone, A stays
        assertTrue(m.isDirty());
        Bitmap b = render(100, 100, 0);
        assertNotEquals(0, Color.alpha(b.getPixel(10, 20)));
        assertEquals(0, Color.alpha(b.getPixel(60, 75)));
        assertTrue(m.canRedo());
        m.redo();                                                 // B is back
        assertNotEquals(0, Color.alpha(render(100, 100, 0).getPixel(60, 75)));

        m.undo();
        // A vertical pen line from (50,10) to (50,40); its midpoint (50,25) is probed after
        // restoreEdit to show that this stroke is gone.
        stroke(FingerPaintObject.PAINT_PEN, 50, 10, 50, 40);      // a new stroke drops the redo
        assertFalse(m.canRedo());

        m.restoreEdit();                                          // back to A + B as accepted
        assertFalse(m.isDirty());
        b = render(100, 100, 0);
        assertNotEquals(0, Color.alpha(b.getPixel(60, 75)));
        assertEquals(0, Color.alpha(b.getPixel(50, 25)));

        m.clearEdit();
        assertTrue(m.isDirty());
        assertEquals(0, painted(render(100, 100, 0)));
        assertFalse(m.canUndo());
    }

    @Test public void saveThenLoadGivesTheSameStrokes() throws Exception {
        m.setCanvasSize(120, 80);
        stroke(FingerPaintObject.PAINT_PEN, 5, 5, 100, 70);
        stroke(FingerPaintObject.PAINT_HIGHLIGHT, 5, 70, 100, 5);
        stroke(FingerPaintObject.PAINT_STAMP, 10, 40, 110, 40);
        stroke(FingerPaintObject.PAINT_FRAME, 20, 20, 60, 60);
        // sameAs compares every pixel, so after loading, each stroke's type, colour and shape must
        // render exactly as before at twice the 120 x 80 canvas size.
        Bitmap before = render(240, 160, 0);
        File ink = new File(tmp.getRoot(), "folder/page.ink");
        // the database keeps "." + absolute path; it must not depend on the working directory
        assertTrue(m.save("." + ink.getPath()));

        // After reset the width reads 0, which proves that the 120 x 80 checked below comes from
        // the file.
        m.reset();
        assertEquals(0, m.getCanvasSize()[0]);
        assertTrue(m.load("." + ink.getPath()));
        assertFalse(m.isDirty());
        assertArrayEquals(new int[]{120, 80}, m.getCanvasSize());
        assertTrue(before.sameAs(render(240, 160, 0)));

        // load returns false both for a file that does not exist and for an empty file, which is
        // what newFile creates.
        assertFalse(m.load(new File(tmp.getRoot(), "missing.ink").getPath()));
        File bad = tmp.newFile("bad.ink");
        assertFalse(m.load(bad.getPath()));
    }

    @Test public void drawAllObjectAt90MapsBackToTheUnrotatedImage() {
        // display frame 100 x 200 = an image of 200 x 100 turned by 90 degrees clockwise
        m.setCanvasSize(100, 200);
        stroke(FingerPaintObject.PAINT_FRAME, 10, 20, 30, 40);
        Bitmap image = render(400, 200, 90);                      // unrotated image at twice the size
        // display (x, y) -> image (y, H - x) at scale 2: left edge x=10 -> image y = 200 - 20 = 180
        assertNotEquals(0, Color.alpha(image.getPixel(60, 180)));
        // top edge y=20 -> image x = 40
        assertNotEquals(0, Color.alpha(image.getPixel(40, 160)));
        // not drawn unrotated
        assertEquals(0, Color.alpha(image.getPixel(20, 60)));
        // Both probes are where the frame would land at scale 2 without rotation: the left edge at
        // x 10 -> 20 spanning y 40..80, and the top edge at y 20 -> 40 spanning x 20..60.
        assertEquals(0, Color.alpha(image.getPixel(40, 40)));
    }
}
