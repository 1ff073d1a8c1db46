/*
 * Runs the page editor end to end on photos registered in a test media provider. It covers opening
 * from a camera-folder photo, cropping with corner handles, the four enhance previews, saving with
 * a memo, ink, the page-viewer entry, sharing, deletion and the return to the camera. A shadow of
 * MediaScannerConnection puts scanned JPEGs into the media store and answers with their file Uri,
 * so the app's scans complete. AsyncTasks run inline, and every step idles the main looper for two
 * seconds. The static last-click time is zeroed before each click, so the fast-click guard drops
 * no tap. Before each test two camera photos are written, taken at 1000 and 2000 ms.
 */
package com.torletro.yousnap.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.EditorActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.feedbacker.RateMe;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintObject;
import com.torletro.yousnap.media.MediaStoreLibraryTest;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.view.SmartNoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The page editor from the camera thumbnail and from the page viewer, on a page photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.ScannerThatAnswers.class)
public class EditorTest {
    /** The device's media scanner: lists a scanned JPEG in the media store and answers with its Uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerThatAnswers {
        /**
         * Only a JPEG that exists on disk gets a media-store row, dated now; the callback still
         * fires for every path, so scans of other files complete too.
         */
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener cb) {
            for (String p : paths) {
                if (p.endsWith(".jpg") && new File(p).exists()) {
                    ContentValues v = new ContentValues();
                    v.put(Media.DATA, p);
                    v.put(Media.MIME_TYPE, "image/jpeg");
                    v.put(Media.DATE_TAKEN, System.currentTimeMillis());
                    c.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
                }
                if (cb != null) cb.onScanCompleted(p, Uri.fromFile(new File(p)));
            }
        }
    }

    /**
     * The editor under test is held in a and replaced by each open call; camera, older and newer
     * are set in photos() before each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String camera, older, newer;
    private EditorActivity a;

    @Before public void photos() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every AsyncTask runs on the calling thread, so its background work has finished by the
        // time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the test provider under the "media" authority, so inserts and queries on
        // Media.EXTERNAL_CONTENT_URI reach it.
        Robolectric.buildContentProvider(MediaStoreLibraryTest.MediaProvider.class).create("media");
        camera = Util.getRootPath() + "/DCIM/Camera";
        older = addPhoto(camera + "/older.jpg", 1000L);
        newer = addPhoto(camera + "/newer.jpg", 2000L);
    }

    private String addPhoto(String path, long taken) throws Exception {
        // The crop test's expected corner positions rest on the page image that pageJpeg draws
        // here.
        EditorTestSupport.pageJpeg(path);
        ContentValues v = new ContentValues();
        v.put(Media.DATA, path);
        v.put(Media.MIME_TYPE, "image/jpeg");
        v.put(Media.DATE_TAKEN, taken);
        // DATE_MODIFIED is in seconds while DATE_TAKEN is in milliseconds, hence the division: a
        // photo taken at 2000 ms is modified at 2 s.
        v.put(Media.DATE_MODIFIED, taken / 1000);
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return path;
    }

    private void open(Intent in) {
        in.setClass(app, EditorActivity.class);
        // setup() brings the editor to resumed, and the idle after it lets the pages load.
        a = Robolectric.buildActivity(EditorActivity.class, in).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past the fast-click guard
    }

    private void click(int id) {
        // lastClickTime is static and shared by every screen, so it is reset before each click
        // rather than once per test.
        ReflectionHelpers.setStaticField(Util.class, "lastClickTime", 0L);   // a user's taps are far apart
        a.findViewById(id).performClick();
        idle();
    }

    private ViewPager pager() {
        return (ViewPager) a.findViewById(R.id.editorPager);
    }

    private static Intent fromCamera(String path) {
        // These extras open the editor the way the camera screen does: mode 1 with a file path.
        // The viewer's entry uses mode 2 with a page id instead.
        return new Intent().putExtra("c.c.y.EF.sf", "camera").putExtra("c.c.y.EF.em", 1).putExtra("c.c.y.EF.fp", path);
    }

    /** Crop (rotate right) and save the page shown; returns the saved page. */
    private Photo cropAndSave() {
        click(R.id.smartNoteSkew);
        click(R.id.smartNoteRotateRight);
        click(R.id.smartNoteComplete);
        // File::isFile leaves out subfolders such as the source-image folder, so with a single
        // saved page the first entry is that page.
        File[] saved = new File(Util.getSkewedFolderPath()).listFiles(File::isFile);
        Photo page = DocUtil.getPhotoFrom(saved[0].getPath());
        assertNotNull(page);
        return page;
    }

    @Test public void opensOnTheGivenPhotoOfItsFolder() {
        open(fromCamera(older));
        // The pager lists newest first, so older.jpg, taken at 1000 ms, sits at index 1 after
        // newer.jpg, taken at 2000.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(1, pager().getCurrentItem());                 // newest first, older second
    }

    @Test public void cropShowsTheDetectedCornersAndAutoRestoresThem() {
        open(fromCamera(older));
        click(R.id.smartNoteSkew);
        assertEquals(app.getString(R.string.edit_title_deskew), ((android.widget.TextView) a.findViewById(R.id.editorTitle)).getText());
        assertTrue(a.findViewById(R.id.smartNotePreview).isSelected());
        SmartNoteImageView handles = (SmartNoteImageView) a.findViewById(R.id.editorManualImage);
        // getCornersPos gives the corners in image pixels; the checks allow 8 pixels either way.
        Point[] detected = handles.getCornersPos();
        assertEquals(150, detected[0].x, 8);
        assertEquals(80, detected[0].y, 8);
        assertEquals(700, detected[2].x, 8);
        click(R.id.smartNoteHandle);
        assertTrue(a.findViewById(R.id.smartNoteHandle).isSelected());
        // m_pointDisplayPos holds the handle positions on screen, which differ from the image
        // positions; touch events must use the screen ones.
        Point grip = ((Point[]) ReflectionHelpers.getField(handles, "m_pointDisplayPos"))[0];
        long t = android.os.SystemClock.uptimeMillis();
        handles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grip.x, grip.y, 0));         // drag the top left handle
        handles.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, grip.x + 40, grip.y + 30, 0));
        handles.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, grip.x + 40, grip.y + 30, 0));
        // A 40-pixel drag on screen must move the stored corner by more than 20 image pixels,
        // leaving room for display scaling.
        assertTrue(handles.getCornersPos()[0].x > detected[0].x + 20);
        click(R.id.smartNoteAuto);                                    // back on the detected corners
        // Auto puts the corner back on the detected position, within 4 pixels.
        assertEquals(detected[0].x, handles.getCornersPos()[0].x, 4);
        click(R.id.smartNoteRotateRight);                             // 800 x 600 turns to 600 x 800
        Point[] turned = handles.getCornersPos();
        // Turning right maps (x, y) to (H - y, x), with the old height H = 600, so (100, 480)
        // becomes (120, 100), the new top left.
        assertEquals(600 - 480, turned[0].x, 8);                      // (100,480) becomes the top left
        assertEquals(100, turned[0].y, 8);
    }

    @Test public void enhanceRendersFourThumbnailsAndAppliesTheChoice() throws Exception {
        open(fromCamera(older));
        click(R.id.smartNoteEnhance);
        int[] radios = {R.id.rbEffectOriginal, R.id.rbEffectHighContrast, R.id.rbEffectModerate, R.id.rbEffectGrayScale};
        for (int id : radios) {
            // The thumbnails render in the background; each one is polled up to 100 times, 50 ms
            // apart, with the looper idled each time.
            for (int i = 0; i < 100 && ReflectionHelpers.getField(a.findViewById(id), "m_bitmapImage") == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertNotNull(ReflectionHelpers.getField(a.findViewById(id), "m_bitmapImage"));
        }
        click(R.id.rbEffectGrayScale);
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.editorSkewedImage)).getDrawable()).getBitmap();
        // A pixel 30 pixels above the centre is sampled; in gray scale, red, green and blue must
        // agree within 2.
        int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2 - 30);
        assertEquals(Color.red(c), Color.green(c), 2);
        assertEquals(Color.green(c), Color.blue(c), 2);
    }

    @Test public void saveWritesThePageWithItsMemoAndReturnsOk() throws Exception {
        // The first RateMe rule's save counter is read before the editor opens, so the save can be
        // shown to add exactly one.
        Object rateRule = ((Object[]) ReflectionHelpers.getStaticField(RateMe.class, "rules"))[0];
        int saves = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(rateRule, "pref"), "getSaveTimes");
        open(fromCamera(older));
        click(R.id.annotationsText);
        Intent memo = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("", memo.getStringExtra("text_annotation"));
        // The memo screen's answer reaches the editor through onActivityResult with request code 2
        // and the memo text.
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text_annotation", "total 12 EUR"));

        Photo page = cropAndSave();
        String skewed = page.getUri().toString();
        // The expression turns a ROTATE_90 tag into 90 and any other tag into -1, so the check
        // passes only when the saved page carries a rotate-90 EXIF tag.
        assertEquals(90, new ExifInterface(skewed).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : -1);
        // Saving copies the original photo into the source-image folder under its own file name.
        assertTrue(new File(Util.getSourceFolderPath(), "older.jpg").exists());
        assertEquals("total 12 EUR", App.getDocumentManager().getCommentsByPhoto(page.getID()));
        // The saved page opens a new album holding just this one page.
        assertEquals(1, DocUtil.getCountBy(page.getAlbumID()));
        assertEquals(saves + 1, (int) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(rateRule, "pref"), "getSaveTimes"));

        a.findViewById(R.id.smartNoteBack).performClick();           // leaving after a save: the import screens close on OK
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries the album id under "_id"; the -1 default makes a missing extra fail.
        assertEquals(page.getAlbumID(), shadowOf(a).getResultIntent().getLongExtra("_id", -1));
    }

    @Test public void aMemoStaysOnItsPageWhenTheNextPageIsSaved() throws Exception {
        String pages = Util.getSkewedFolderPath();                    // two scans not yet edited, in the pages folder
        addPhoto(pages + "/scan1.jpg", 1000L);
        open(fromCamera(addPhoto(pages + "/scan2.jpg", 2000L)));
        assertEquals(2, pager().getAdapter().getCount());
        click(R.id.annotationsText);
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text_annotation", "total 12 EUR"));
        click(R.id.smartNoteSkew);
        click(R.id.smartNoteRotateRight);
        click(R.id.smartNoteComplete);                                // scan2 is saved with its memo

        // 1 minus the current index switches between 0 and 1, whichever side scan2 happens to be
        // on.
        pager().setCurrentItem(1 - pager().getCurrentItem());        // on to scan1
        idle();
        click(R.id.annotationsText);
        // The memo screen for scan1 must open empty, since the memo typed on scan2 is not carried
        // over.
        assertEquals("", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("text_annotation"));
        click(R.id.smartNoteSkew);
        click(R.id.smartNoteRotateRight);
        click(R.id.smartNoteComplete);
        assertEquals("total 12 EUR", App.getDocumentManager().getCommentsByPhoto(DocUtil.getPhotoFrom(pages + "/scan2.jpg").getID()));
        String memo = App.getDocumentManager().getCommentsByPhoto(DocUtil.getPhotoFrom(pages + "/scan1.jpg").getID());
        // An absent memo may be stored as null or as an empty string; the message shows the value
        // when the check fails.
        assertTrue(memo, memo == null || memo.isEmpty());
    }

    @Test public void inkIsSavedIntoThePageAndItsInkFile() {
        open(fromCamera(older));
        click(R.id.smartNoteAnnotations);
        // Ink opens FingerPaintActivity for a result, and the int array extra must be present.
        Intent paint = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FingerPaintActivity.class.getName(), paint.getComponent().getClassName());
        assertNotNull(paint.getIntArrayExtra("c.c.y.fp.wsp"));
        FingerPaintManager ink = FingerPaintManager.instance();   // what the paint screen leaves behind
        // A blue frame, size 6, drawn from (10, 10) to (70, 50) on an 80 by 60 canvas; saveEdit
        // leaves it in the shared singleton for the editor to pick up.
        ink.setCanvasSize(80, 60);
        ink.setPaintType(FingerPaintObject.PAINT_FRAME);
        ink.setPaintColor(Color.BLUE);
        ink.setPaintSize(6);
        ink.startNewObject(10, 10, "");
        ink.endCurObject(70, 50);
        ink.saveEdit();
        // Request code 1 with RESULT_OK tells the editor the ink is done, and the editor then
        // saves the page.
        a.onActivityResult(1, Activity.RESULT_OK, null);
        idle();

        File[] saved = new File(Util.getSkewedFolderPath()).listFiles(File::isFile);
        Photo page = DocUtil.getPhotoFrom(saved[0].getPath());
        String inkUri = DocUtil.getPhotoInkUri(page.getID());
        assertNotNull(inkUri);
        // reset empties the singleton, so load must read the strokes back from the stored ink
        // file.
        ink.reset();
        assertTrue(ink.load(inkUri));
        Bitmap jpeg = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        boolean blue = false;
        // Scans the middle row for a strongly blue pixel, which shows that the frame was drawn
        // into the saved JPEG.
        for (int x = 0; x < jpeg.getWidth() && !blue; x++) {
            int c = jpeg.getPixel(x, jpeg.getHeight() / 2);
            blue = Color.blue(c) > 150 && Color.red(c) < 100;
        }
        assertTrue("the ink is drawn into the page", blue);
    }

    @Test public void fromThePageViewerEditAndInkOpenOnThatPage() {
        open(fromCamera(older));
        click(R.id.annotationsText);
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text_annotation", "memo"));
        Photo page = cropAndSave();
        a.finish();

        open(new Intent().putExtra("c.c.y.EF.em", 2).putExtra("_id", page.getID()));   // the viewer's Edit
        assertEquals(1, pager().getAdapter().getCount());
        // The page has a known id, so the editor loads its stored memo along with it.
        click(R.id.smartNoteSkew);                                 // the known page: its memo comes along
        click(R.id.smartNoteDiscard);
        click(R.id.annotationsText);
        assertEquals("memo", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("text_annotation"));

        // the viewer's Ink: FingerPaintActivity on that page, done stores the strokes
        FingerPaintActivity paint = Robolectric.buildActivity(FingerPaintActivity.class,
                new Intent(app, FingerPaintActivity.class).putExtra("PhotoID", page.getID())).setup().get();
        idle();
        // The paint screen has loaded the page image from the page id.
        assertNotNull(((ImageView) paint.findViewById(R.id.paintImageView)).getDrawable());
        FingerPaintManager ink = FingerPaintManager.instance();
        ink.startNewObject(20, 20, "");
        ink.updateCurObject(60, 60);
        ink.endCurObject(90, 70);
        paint.findViewById(R.id.btnfingerPaintComplete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        String inkUri = DocUtil.getPhotoInkUri(page.getID());
        assertNotNull(inkUri);
        // A stored ink Uri may begin with "./"; that prefix is turned into "/" to form an absolute
        // path before the file is checked.
        assertTrue(new File(inkUri.replaceFirst("^\\./", "/")).exists());
    }

    @Test public void deleteSharesAndCamera() {
        open(fromCamera(older));
        Photo page = cropAndSave();
        String skewed = page.getUri().toString();
        a.finish();
        // Reopens the editor on the saved page file itself rather than on the camera photo.
        open(fromCamera(skewed));

        click(R.id.smartNoteShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT is an ACTION_SEND with the page's file
        // Uri as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(skewed)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.smartNoteDelete);
        // Deleting asks for confirmation, and the positive button of the latest dialog confirms
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        idle();
        assertFalse(new File(skewed).exists());
        assertFalse(new File(Util.getSourceFolderPath(), "older.jpg").exists());
        // The delete removes the page file, the copied source file and the page's row.
        assertNull(DocUtil.getPhoto(page.getID()));

        open(fromCamera(newer));
        click(R.id.smartNoteCamera);
        // The camera button finishes the editor and starts another activity in its place.
        assertTrue(a.isFinishing());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
