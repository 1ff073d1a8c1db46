/*
 * Drives FingerPaintActivity with real touch events and button clicks, then checks the
 * FingerPaintManager the activity draws into. Before the activity is built, open sets up mounted
 * storage, write permission, inline AsyncTask execution and a page JPEG in PicassoHolder. It then
 * idles the main looper so start-up work finishes. Ink is measured by rendering every stroke into
 * a transparent bitmap the size of the manager's canvas. The tests cover several drawing tools,
 * undo and redo, the long-press reset, placing text, finishing with OK, and leaving by back
 * without keeping the changes.
 */
package com.torletro.yousnap.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.yousnap.R;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintObject;
import com.torletro.yousnap.module.ImageInfo;
import com.torletro.yousnap.module.PicassoHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 5: ink on a page as the editor opens it (the page already in PicassoHolder). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {
    private final FingerPaintManager ink = FingerPaintManager.instance();
    private FingerPaintActivity a;

    @Before public void open() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs inline on the calling thread, so its results exist once the main
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PicassoHolder.instance().load();
        assertTrue(PicassoHolder.instance().setImageSource(EditorTestSupport.pageJpeg("ink.jpg"), new ImageInfo()));
        // Clears strokes and canvas size left by earlier tests before the activity reads the
        // manager.
        ink.reset();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), FingerPaintActivity.class)
                .putExtra(FingerPaintActivity.EXTRA_PHOTO_ID, -1L)
                .putExtra(FingerPaintActivity.EXTRA_ROTATE_DEGREE, 0)
                .putExtra(FingerPaintActivity.EXTRA_WORK_SPACE_POINT, new int[]{400, 300});
        a = Robolectric.buildActivity(FingerPaintActivity.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one gesture to the paint view: DOWN at the first pair, one MOVE for each later pair
     * and UP at the last pair. A single pair gives DOWN and UP at the same point, which acts as a
     * tap. Event times rise with the array index, and UP comes at t+99.
     */
    private void drag(float... xy) {
        View v = a.findViewById(R.id.paintImageView);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /**
     * Samples every second pixel in both directions, so the result is a relative measure; it is
     * only compared with other counts or with zero.
     */
    private int inkedPixels() {
        int[] size = ink.getCanvasSize();
        Bitmap b = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        ink.drawAllObject(new Canvas(b), 0);
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (Color.alpha(b.getPixel(x, y)) != 0) n++;
        return n;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    @Test public void drawUndoRedoResetAndDone() {
        int[] size = ink.getCanvasSize();
        assertTrue("the page bitmap sets the canvas", size[0] > 0 && size[1] > 0);
        View undo = a.findViewById(R.id.btnPaintUndo), redo = a.findViewById(R.id.btnPaintRedo);
        assertFalse(undo.isEnabled());

        drag(40, 40, 80, 60, 120, 90, 160, 100);                 // pen
        click(R.id.btnPaintColor);
        click(5);                                                  // colour button 5 of the palette
        assertEquals(FingerPaintObject.PAINT_COLOR[5], ink.getColor());
        click(R.id.btnPaintType);
        // Choosing the arrow tool sets the type to PAINT_STAMP, so arrows are stored as stamp
        // strokes.
        click(R.id.btn_paintType_arrow);
        assertEquals(FingerPaintObject.PAINT_STAMP, ink.getType());
        drag(50, 150, 100, 150, 200, 160);                         // arrow
        assertTrue(undo.isEnabled());
        int both = inkedPixels();
        click(R.id.btnPaintUndo);
        assertTrue(redo.isEnabled());
        // Undo removes the latest stroke, the arrow, so fewer pixels are inked.
        assertTrue(inkedPixels() < both);
        click(R.id.btnPaintRedo);
        // Redo puts the same arrow back, so the sampled count matches exactly.
        assertEquals(both, inkedPixels());

        undo.performLongClick();                                   // reset asks first
        // Confirming the dialog's positive button clears every stroke, so nothing renders
        // afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertEquals(0, inkedPixels());

        click(R.id.btnPaintType);
        click(R.id.btn_paintType_text);
        drag(60, 60);                                              // a tap opens the text box there
        assertEquals(View.VISIBLE, a.mEditText.getVisibility());
        a.mEditText.setText("Total");
        drag(200, 200);                                            // the next tap places the text
        assertTrue(inkedPixels() > 0);
        click(R.id.btnPaintType);
        click(R.id.btn_paintType_shape);
        drag(30, 30, 90, 90, 150, 120);                            // rectangle
        // Completing gives RESULT_OK, finishes the activity and clears the dirty flag, but leaves
        // the strokes in the manager.
        click(R.id.btnfingerPaintComplete);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertFalse(ink.isDirty());
        assertTrue(inkedPixels() > 0);                             // kept for the editor to save
    }

    @Test public void holdingUndoAsksToResetAndUndoesNothing() {
        drag(40, 40, 80, 60, 120, 90);
        drag(50, 150, 100, 150, 200, 160);
        int both = inkedPixels();
        View undo = a.findViewById(R.id.btnPaintUndo);
        long t = SystemClock.uptimeMillis();
        // Simulates a long press: the finger stays down while the paused main looper advances two
        // seconds, and only then is UP sent.
        undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // past the long-press timeout
        undo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());     // the reset question
        // No redo and an unchanged count show that releasing after a long press does not also run
        // a normal click undo.
        assertFalse(ink.canRedo());                                 // and no stroke undone on release
        assertEquals(both, inkedPixels());
    }

    @Test public void backWithChangesAsksAndNoDropsThem() {
        drag(40, 40, 80, 60, 120, 90);
        // With unsaved strokes, back shows a dialog instead of finishing.
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        d.findViewById(R.id.dialog_negative_btn).performClick();   // "no": leave without the strokes
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The negative choice cancels and discards the strokes from the manager.
        assertEquals(0, inkedPixels());
    }
}
