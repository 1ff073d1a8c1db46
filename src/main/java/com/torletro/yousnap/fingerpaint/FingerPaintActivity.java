/*
 * Lets the user draw pen, marker, arrow, shape and text marks over a photo, then save them back
 * into the image and a separate ink file. onCreate reads the intent, builds the color and size
 * pickers, and reapplies the last tool choices, which are kept in static fields and a preference.
 * Once storage permission is granted, onResumeInternal starts FingerPaintStartUpTask. For a stored
 * photo, that task reads the database record, which a draft may override. It asks PicassoHolder
 * for an image at the target size, rotates it and shows it. Every pen setting, undo, redo, load
 * and save goes through the shared FingerPaintManager instance. Completing saves the edit and, for
 * intents with the plain "PhotoID" key, renders the strokes into a JPEG and writes the ink data.
 */
package com.torletro.yousnap.fingerpaint;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torletro.yousnap.App;
import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.data.EditorDraft;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintPath;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.module.ImageInfo;
import com.torletro.yousnap.module.PicassoHolder;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.FingerPaintImageView;

import java.io.FileOutputStream;
import java.util.Arrays;

public class FingerPaintActivity extends BaseFragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {
    private static final String TAG = "FingerPaintActivity";
    /**
     * Intent keys read by parseBundle; the photo id and rotation keys fall back to the plain
     * "PhotoID" and "RotateDegree" keys when absent.
     */
    public static final String EXTRA_PHOTO_ID = "c.c.y.fp.pid";
    public static final String EXTRA_ROTATE_DEGREE = "c.c.y.fp.rtdg";
    public static final String EXTRA_EDITOR_DRAFT = "c.c.y.fp.edf";
    public static final String EXTRA_RELOAD_PAINT_FROM_DB = "c.c.y.fp.rpfdb";
    public static final String EXTRA_SOURCE_PATH = "c.c.y.fp.sp";
    public static final String EXTRA_WORK_SPACE_POINT = "c.c.y.fp.wsp";

    /**
     * Stroke bounds before screen scaling; onCreate multiplies both by the long screen side over
     * 800 and stores them in m_minStrokeSize and m_maxStrokeSize.
     */
    private final static float MIN_STROKE_SIZE = 2f;
    private final static float MAX_STROKE_SIZE = 29f;
    /**
     * Selectors for switchDrawableBars; any other value just hides all three bars.
     */
    private static final int BAR_TYPE_PAINT_TYPE = 0;
    private static final int BAR_TYPE_PAINT_COLOR = 1;
    private static final int BAR_TYPE_PAINT_SIZE = 2;

    // kept across instances: color index, paint type and size bar progress
    private static int m_ColorIndex = 0;
    private static int m_PaintTypeId = R.id.btn_paintType_pen;
    private static int m_PaintSizeBarProgress = 20;
    /**
     * Used when the stored preference is missing, unparsable or matches no size button.
     */
    private static final float DEFAULT_PAINT_SIZE = 20f;
    /**
     * Stroke width for each size button, indexed by the button's Integer tag; filled by
     * setupPaintSizeButtons.
     */
    private float[] paintSizeBtnWidths;

    FingerPaintManager m_FingerPaintManager = FingerPaintManager.instance();

    private FingerPaintImageView m_PaintView;
    private final PicassoHolder m_PicassoHolder = PicassoHolder.instance();
    /**
     * Bitmap shown in the paint view; null until a load succeeds, and recycled in onDestroy.
     */
    private Bitmap m_ImageBitmap;
    /**
     * Rotation in degrees for the displayed bitmap, also passed to drawAllObject when saving;
     * parseBundle sets it, then initFromDatabase or initImageBitmapWithoutSkew may overwrite it.
     */
    private int mRotateDegree;
    /**
     * Non-null exactly while the start-up task is running, which is how onResumeInternal avoids
     * starting a second load.
     */
    private ProgressDialog m_progressDlg;
    /**
     * -1 when the intent carries no photo id; the start-up task then skips the database step.
     */
    private long mPhotoID;
    private EditorDraft editDraft;
    private String m_SkewImageFileName;
    private String m_InkDataFileName;
    private String m_SourcePath;
    /**
     * Not the corner points: an int array of the target width and height for the displayed bitmap,
     * taken from EXTRA_WORK_SPACE_POINT or the screen size. initFromDatabase has a local Point
     * array of the same name holding the corners.
     */
    private int workSpacePoint[];
    /**
     * Assigned only in initImageBitmapWithoutSkew and read by calDrawArea, so that method must run
     * first.
     */
    private int m_ScreenSize[];

    private View m_paintTypeContainer;
    private View m_paintColorContainer;
    private View m_paintSizeContainer;
    // anchor and frame for each drawable bar
    private View m_paintTypeAnchor;
    private View m_paintColorAnchor;
    private View m_paintSizeAnchor;
    private View m_paintTypeFrame;
    private View m_paintColorFrame;
    private View m_paintSizeFrame;

    private ImageView m_btnPaintType;
    private View m_btnPaintColor;
    private View m_btnPaintUndo;
    private View m_btnPaintRedo;
    private SeekBar m_paintSizeContainerBar;
    private ImageButton[] m_paintColorContainerButtons;
    private LinearLayout m_paintColorLinearLayout;

    //if return to this page, don't reset paint.
    private boolean resetPaint = true;

    //for Text tool
    public EditText mEditText = null;

    /**
     * Replaced in onCreate by the screen-scaled bounds before setupPaintSizeButtons reads them.
     */
    private float m_minStrokeSize = MIN_STROKE_SIZE;
    private float m_maxStrokeSize = MAX_STROKE_SIZE;

    /**
     * Handles taps on the size buttons: clears every child's selection, marks the tapped one, sets
     * and stores its stroke width, and closes the bars.
     */
    View.OnClickListener onPaintSizeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < ((ViewGroup) m_paintSizeContainer).getChildCount(); i++)
                ((ViewGroup) m_paintSizeContainer).getChildAt(i).setSelected(false);
            // The tag is the child index set by setupPaintSizeButtons; the width table is used
            // when it has that index, and the pixel width of the button's first child is only a
            // fallback.
            int i = (Integer)view.getTag();
            float paintSize = ((paintSizeBtnWidths != null && paintSizeBtnWidths.length > i)) ?
                    paintSizeBtnWidths[i] : ((ViewGroup)view).getChildAt(0).getWidth();
            m_FingerPaintManager.setPaintSize(paintSize);
            // Stored as a string so setupPaintSizeButtons can match it against the same table on
            // the next start.
            PreferenceHolder.instance().setValue("pref_paint_brush_size", String.valueOf(paintSize));
            view.setSelected(true);
            hideDrawableBars();
        }
    };

    /**
     * Returns false so closing the bars does not consume the touch; the paint view still handles
     * it as a stroke.
     */
    View.OnTouchListener onPaintViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FingerPaintActivity.this.hideDrawableBars();
            return false;
        }
    };

    /**
     * Reorders four corners in place to top-left, top-right, bottom-right, bottom-left. The swaps
     * move the two smallest y values into slots 0 and 1. Then the top pair is sorted by ascending
     * x and the bottom pair by descending x. Example: (10,5),(0,100),(100,0),(90,110) becomes
     * (10,5),(100,0),(90,110),(0,100). The array needs at least four entries.
     */
    private void adjustPointsOrder(Point workSpacePoint[]) {
        for (int i = 2 ; i < 4 ; i++) {
            for (int n = 0 ; n < 2 ; n++) {
                if (workSpacePoint[n].y > workSpacePoint[i].y) {
                    Point temp = workSpacePoint[n];
                    workSpacePoint[n] = workSpacePoint[i];
                    workSpacePoint[i] = temp;
                }
            }
        }
        // Top pair: left corner first.
        if (workSpacePoint[0].x > workSpacePoint[1].x) {
            Point temp = workSpacePoint[0];
            workSpacePoint[0] = workSpacePoint[1];
            workSpacePoint[1] = temp;
        }
        // Bottom pair: right corner first, so the four points run clockwise on screen.
        if (workSpacePoint[2].x < workSpacePoint[3].x) {
            Point temp = workSpacePoint[2];
            workSpacePoint[2] = workSpacePoint[3];
            workSpacePoint[3] = temp;
        }
    }


    /**
     * Returns the width and height left for drawing: the full screen width, and the screen height
     * minus both toolbar heights and the status bar. Example: screen 1080x1920, bars 144 and 168,
     * status bar 72 gives 1080x1536. The heights come from layout params, so the bars need fixed
     * pixel heights, because MATCH_PARENT and WRAP_CONTENT are negative constants.
     */
    private int[] calDrawArea() {
        RelativeLayout topToolbar =  (RelativeLayout)findViewById(R.id.fingerPaintTitlebar);
        int topToolBarWidth = topToolbar.getLayoutParams().width;
        int topToolBarHeight = topToolbar.getLayoutParams().height;

        RelativeLayout bottomToolBar = (RelativeLayout)findViewById(R.id.fingerPaintBottomBar);
        int bottomToolBarWidth = bottomToolBar.getLayoutParams().width;
        int bottomToolBarHeight = bottomToolBar.getLayoutParams().height;

        int statusBarHeight = Util.getStatusBarHeight(this);

        int maxPaintRect[] = new int[2];
        maxPaintRect[0] = m_ScreenSize[0];
        maxPaintRect[1] = m_ScreenSize[1] - topToolBarHeight - bottomToolBarHeight - statusBarHeight;
        return maxPaintRect;
    }

    /**
     * Passes the image and region sizes as floats to Util.resizeToFitRegion and truncates the
     * returned width and height toward zero.
     */
    private int[] calScaleImgSize(int oriImgWidth, int oriImgHeight, int maxPaintRectWidth, int maxPaintRectHeight) {
        // calculate scale image size
        float maxPaintRect[] = new float[2];
        int scaledInt = 2;
        scaledInt = scaledInt << 0;
        float imgRect[] = new float[2];
        imgRect[0] = oriImgWidth;
        imgRect[1] = oriImgHeight;
        maxPaintRect[0] = maxPaintRectWidth;
        maxPaintRect[1] = maxPaintRectHeight;
        imgRect = Util.resizeToFitRegion(imgRect, maxPaintRect);
        int scaledImgSize[] = new int[2];
        scaledImgSize[0] = (int)imgRect[0];
        scaledImgSize[1] = (int)imgRect[1];
        return scaledImgSize;
    }

    /**
     * Runs on the start-up task's background thread. It reads the photo record: source uri, stored
     * rotation, corner points, enhance mode, output file and ink uri. A draft replaces the mode,
     * rotation and corners. The display rotation is the stored or draft rotation plus the source's
     * exif rotation, modulo 360; for example, 90 plus 270 gives 0. It returns false when
     * PicassoHolder cannot take the source, and in that case the corners, mode and ink state are
     * left alone.
     */
    private boolean initFromDatabase() {
        Photo photo = DocUtil.getPhoto(mPhotoID);
        Uri srcUri = DocUtil.getSource(photo.getSourceID()).getUri();
        String srcUriPath = srcUri.toString();

        int orientation = photo.getOrientation();
        int exifOrientation = ImageUtil.getExifOrientation(srcUriPath);

        m_SkewImageFileName = photo.getUri().toString();
        m_InkDataFileName = DocUtil.getPhotoInkUri(mPhotoID);

        Point[] workSpacePoint = photo.getTags();
        int enhanceMode = photo.getEnhanceMode();

        if (null != editDraft) {
            enhanceMode = editDraft.enhanceMode;
            orientation = editDraft.rotateDegree;
            workSpacePoint = editDraft.pcsCorners;
        }

        // Load rotate degree (combine rotate degree from exif and from editor draft)
        mRotateDegree = (orientation + exifOrientation) % 360;

        m_PicassoHolder.load();
        final ImageInfo info = new ImageInfo();
        // Set source image
        if (m_PicassoHolder.setImageSource(srcUriPath, info) == true) {
            // Copies each corner so the conversion and reordering below leave the photo's or
            // draft's points untouched.
            Point[] wsPoint = new Point[workSpacePoint.length];
            for (int i = 0; i < wsPoint.length; i++) wsPoint[i] = new Point(workSpacePoint[i]);
            // Rotates by the complementary angle, so a display rotation of 90 passes 270. A
            // rotation of 0 passes 360, which matches no case, so the points are only reordered.
            convertRotatedPos(wsPoint, info.width, info.height, 360 - mRotateDegree);
            m_PicassoHolder.setCornersPos(wsPoint);

            // Load enhance mode
            m_PicassoHolder.setEnhanceMode(enhanceMode);

            // Only here are strokes cleared and reloaded from the ink file; when the caller turns
            // resetPaint off, the manager keeps the strokes it already holds.
            if (resetPaint) {
                m_FingerPaintManager.reset();
                if (m_InkDataFileName != null) {
                    m_FingerPaintManager.load(m_InkDataFileName);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Builds the display bitmap off the main thread; onPostExecute then runs on the main thread,
     * where the view can be touched.
     */
    private class FingerPaintStartUpTask extends AsyncTask<Integer, Integer, Long> {
        protected Long doInBackground(Integer... urls) {
            // The database step runs only for a photo id other than -1, and it must succeed.
            // workSpacePoint supplies the target width and height read by initImageBitmap (the
            // screen size when the caller sends none). The returned value is not used.
            if ((mPhotoID == -1 || (mPhotoID != -1 && initFromDatabase())) && workSpacePoint != null) {
                initImageBitmap();
            }
            return 1L;
        }

        protected void onPostExecute(Long result) {
            // A failed load leaves m_ImageBitmap null, and the view then keeps whatever it showed.
            if (null != m_ImageBitmap && m_PaintView != null) {
                m_PaintView.setImageBitmap(m_ImageBitmap);
                m_PaintView.invalidate();
            }
            if (m_progressDlg != null) {
                m_progressDlg.dismiss();
                // Clearing the field marks the load as finished, so a later resume may start
                // another one.
                m_progressDlg = null;
            }
            updateActionButton();
        }
    }

    /**
     * Decodes the file at m_SourcePath at full size and rotates it by its exif orientation,
     * replacing mRotateDegree. It also records the screen size for calDrawArea.
     */
    private void initImageBitmapWithoutSkew() {
        mRotateDegree=ImageUtil.getExifOrientation(m_SourcePath);
        m_ScreenSize = Util.getScreenSize(this);
        //deal with rotation
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Bitmap for filter.
        Bitmap bitmap = BitmapFactory.decodeFile(m_SourcePath, options);
        if (mRotateDegree != 0 && null != bitmap) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotateDegree);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap inRotationInputImg = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap came back.
            if (inRotationInputImg != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = inRotationInputImg;
        }
        // A failed decode leaves any earlier bitmap in place.
        if (null != bitmap) {
            m_ImageBitmap = bitmap;
        }
    }

    /**
     * Reads workSpacePoint as a width and height in pixels, not as corners; it runs only when the
     * array is non-null.
     */
    private void initImageBitmap() {
        getSkewedImage(workSpacePoint[0], workSpacePoint[1], ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Asks PicassoHolder for an image scaled to fit, or with CENTER_CROP to cover, the requested
     * box after rotation, then rotates it by mRotateDegree. Both sizes keep the suggested aspect
     * ratio, since one scale factor is applied to both.
     */
    private void getSkewedImage(int reqWidth, int reqHeight, ImageView.ScaleType scaleType) {
        // Get suggested size
        int suggestWidth = m_PicassoHolder.getSuggestSize()[0];
        int suggestHeight = m_PicassoHolder.getSuggestSize()[1];

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = suggestWidth;
        options.outHeight = suggestHeight;

        float widthRatio = (1.0f * reqWidth) / suggestWidth;
        float heightRatio = (1.0f * reqHeight) / suggestHeight;
        // The bitmap is rotated after scaling, so for 90 or 270 degrees the requested width is
        // compared with the suggested height, and the requested height with the suggested width.
        if (mRotateDegree % 180 == 90) {
            widthRatio = (1.0f * reqWidth) / suggestHeight;
            heightRatio = (1.0f * reqHeight) / suggestWidth;
        }

        float scale = 1.0f;
        // Example: suggested 2000x1500, requested 1080x1920, rotation 90. The ratios are 1080/1500
        // = 0.72 and 1920/2000 = 0.96, so FIT_CENTER takes 0.72 and requests 1440x1080, which
        // becomes 1080x1440 after rotating.
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            scale = Math.max(widthRatio, heightRatio);
        } else {
            scale = Math.min(widthRatio, heightRatio);
        }

        int skewWidth = Math.round(suggestWidth * scale);
        int skewHeight = Math.round(suggestHeight * scale);

        Bitmap bitmap = m_PicassoHolder.getSkewedImage(skewWidth, skewHeight);
        if (null != bitmap) {
            // Process rotation
            if (mRotateDegree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mRotateDegree);

                // Uses the requested skew size as the crop box, so the returned bitmap must be at
                // least that large.
                Bitmap inRotationInputImg = Bitmap.createBitmap(bitmap, 0, 0, skewWidth, skewHeight, matrix, true);
                if (inRotationInputImg != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = inRotationInputImg;
            }

            if (null != bitmap)
                m_ImageBitmap = bitmap;
        }
    }

    private void onResumeInternal() {
        // Loading starts only while there is no bitmap and no load is running. A failed load
        // leaves it null, so the next resume tries again.
        if (m_progressDlg != null) return;
        if (m_ImageBitmap == null) {
            (new FingerPaintStartUpTask()).execute();
            m_progressDlg = DialogManager.getWaitingDialog(this, getString(R.string.processing));
            // The dialog is shown after execute, but onPostExecute is queued on the main thread,
            // so it runs only after this method returns and finds the field set.
            m_progressDlg.show();
        } else {
            // On a later resume the bitmap is already loaded and is only set on the view again.
            m_PaintView.setImageBitmap(m_ImageBitmap);
        }
    }

    /**
     * Maps the four corners for a quarter-turn rotation within a width by height image, then
     * reorders them. At 90 degrees (x,y) becomes (width - y, x), so with width 400, (10,20)
     * becomes (380,10). At 180 degrees it becomes (width - x, height - y), and at 270 degrees (y,
     * height - x). Any other angle leaves the points as they are. The points are changed in place,
     * and at least four are needed.
     */
    private void convertRotatedPos(Point[] workSpacePoint, int width, int height, int rotateDegree) {
        if (rotateDegree == 90) {
            for (int i = 0; i < 4; ++i) {
                workSpacePoint[i].set(width - workSpacePoint[i].y, workSpacePoint[i].x);
            }
        } else if (rotateDegree == 180) {
            for (int i = 0; i < 4; ++i) {
                workSpacePoint[i].set(width - workSpacePoint[i].x, height - workSpacePoint[i].y);
            }
        } else if (rotateDegree == 270) {
            for (int i = 0; i < 4; ++i) {
                workSpacePoint[i].set(workSpacePoint[i].y, height - workSpacePoint[i].x);
            }
        }
        adjustPointsOrder(workSpacePoint);
    }

    private void parseBundle() {
        Intent intent = getIntent();
        // The inner lookup supplies the default, so the named key wins and the plain key is used
        // only when the named one is absent.
        mPhotoID = intent.getLongExtra(EXTRA_PHOTO_ID, intent.getLongExtra("PhotoID", -1));
        mRotateDegree = intent.getIntExtra(EXTRA_ROTATE_DEGREE, intent.getIntExtra("RotateDegree", 0));
        editDraft = (EditorDraft)intent.getParcelableExtra(EXTRA_EDITOR_DRAFT);
        // Defaults to true, so the ink file is reloaded unless the caller asks otherwise.
        resetPaint = intent.getBooleanExtra(EXTRA_RELOAD_PAINT_FROM_DB, true);
        m_SourcePath = intent.getStringExtra(EXTRA_SOURCE_PATH);
        workSpacePoint = intent.getIntArrayExtra(EXTRA_WORK_SPACE_POINT);
        // Without the extra, the target size is the screen size, so the start-up task always has a
        // size to load.
        if (workSpacePoint == null) workSpacePoint = Util.getScreenSize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.torletro.yousnap.R.layout.activity_finger_paint);

        // parseBundle must run before anything reads mPhotoID, the rotation or the target size.
        parseBundle();

        m_PaintView = (FingerPaintImageView)findViewById(R.id.paintImageView);

        m_btnPaintUndo = findViewById(R.id.btnPaintUndo);
        m_btnPaintRedo = findViewById(R.id.btnPaintRedo);

        View btnPaintComplete = findViewById(R.id.btnfingerPaintComplete);
        View btnPaintBack = findViewById(R.id.btnfingerPaintBack);
        m_btnPaintType = (ImageView) findViewById(R.id.btnPaintType);
        m_btnPaintColor = findViewById(R.id.btnPaintColor);
        View btnPaintSize = findViewById(R.id.btnPaintSize);
        m_paintTypeContainer = findViewById(R.id.paintTypeContainer);
        m_paintColorContainer = findViewById(R.id.paintColorContainer);
        m_paintSizeContainer = findViewById(R.id.paintSizeContainer);
        View btnPaintType_pen = findViewById(R.id.btn_paintType_pen);
        View btnPaintType_marker = findViewById(R.id.btn_paintType_marker);
        View btnPaintType_arrow = findViewById(R.id.btn_paintType_arrow);
        View btnPaintType_shape = findViewById(R.id.btn_paintType_shape);
        View btnPaintType_text = findViewById(R.id.btn_paintType_text);
        m_paintColorLinearLayout = (LinearLayout)findViewById(R.id.colorSeletionContainer);
        m_paintTypeAnchor = findViewById(R.id.PaintTypeAnchor);
        m_paintColorAnchor = findViewById(R.id.PaintColorAnchor);
        m_paintSizeAnchor = findViewById(R.id.PaintSizeAnchor);
        m_paintTypeFrame = findViewById(R.id.imgPaintTypeFrame);
        m_paintColorFrame = findViewById(R.id.imgPaintColorFrame);
        m_paintSizeFrame = findViewById(R.id.imgPaintSizeFrame);

        // The color buttons must exist before onChangePaintColor, which restyles them by index.
        setupPaintColorButtons();

        // Reapplies the tool and color chosen in an earlier instance of this screen, which the
        // static fields keep.
        changePaintType(m_PaintTypeId);
        onChangePaintColor(m_ColorIndex);

        // scale paint size relative to an 800 px long screen side
        int screenSize[] = Util.getScreenSize(this);
        // Example: a 1080x1920 screen gives 1920/800 = 2.4, so strokes range from 4.8 to 69.6.
        float ratioScreen = (float)Math.max(screenSize[0], screenSize[1]) / 800f;
        m_minStrokeSize = MIN_STROKE_SIZE * ratioScreen;
        m_maxStrokeSize = MAX_STROKE_SIZE * ratioScreen;
        // Runs after the scaling so the size table uses the scaled bounds.
        setupPaintSizeButtons();

        m_btnPaintColor.setBackgroundColor(FingerPaintPath.PAINT_COLOR[m_ColorIndex]);
        updateActionButton();

        btnPaintComplete.setOnClickListener(this);
        btnPaintBack.setOnClickListener(this);

        m_btnPaintType.setOnClickListener(this);
        m_btnPaintColor.setOnClickListener(this);
        btnPaintSize.setOnClickListener(this);

        btnPaintType_pen.setOnClickListener(this);
        btnPaintType_marker.setOnClickListener(this);
        btnPaintType_arrow.setOnClickListener(this);
        btnPaintType_shape.setOnClickListener(this);
        btnPaintType_text.setOnClickListener(this);

        m_btnPaintUndo.setOnClickListener(this);
        // Only undo has a long press, which offers to clear every stroke.
        m_btnPaintUndo.setOnLongClickListener(this);
        m_btnPaintRedo.setOnClickListener(this);

        //for text tool
        RelativeLayout paintImageContainer = (RelativeLayout)findViewById(R.id.paintImageContainer);
        // An edit text is added over the image for the text tool and starts hidden.
        mEditText = new EditText(this);
        paintImageContainer.addView(mEditText);
        mEditText.setVisibility(View.INVISIBLE);
        m_PaintView.setOnTouchListener(onPaintViewTouchListener);
    }

    /**
     * Loading needs write storage permission; without it, the load waits for
     * onRequestPermissionsResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionCenter.isWriteStorageGranted(this)) {
            onResumeInternal();
        } else {
            PermissionCenter.request_WriteStorage_Permissions(this);
        }
    }

    /**
     * Recycles the bitmap and detaches the touch listener before releasing the paint view.
     */
    @Override
    public void onDestroy() {
        if (m_ImageBitmap != null) {
            m_ImageBitmap.recycle();
        }
        m_PaintView.setOnTouchListener(null);
        m_PaintView.release();
        super.onDestroy();
    }

    /**
     * Unsaved strokes lead to the save, discard or cancel dialog; otherwise the screen closes with
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (m_FingerPaintManager.isDirty()) {
            popUpAbandonDialog();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Maps a tool button id to the manager's paint type 1 to 5 and shows that tool's icon on the
     * type button.
     */
    private void changePaintType(int id) {
        if (id == R.id.btn_paintType_pen) {
            m_btnPaintType.setImageResource(R.drawable.btn_pen_n);
            m_FingerPaintManager.setPaintType(1);
        } else if (id == R.id.btn_paintType_marker) {
            m_btnPaintType.setImageResource(R.drawable.btn_bottompentool_marker_n);
            m_FingerPaintManager.setPaintType(2);
        } else if (id == R.id.btn_paintType_arrow) {
            m_btnPaintType.setImageResource(R.drawable.ico_bottom_03_arrow);
            m_FingerPaintManager.setPaintType(3);
        } else if (id == R.id.btn_paintType_shape) {
            m_btnPaintType.setImageResource(R.drawable.btn_bottompentool_frame_n);
            m_FingerPaintManager.setPaintType(4);
        } else if (id == R.id.btn_paintType_text) {
            m_btnPaintType.setImageResource(R.drawable.ico_bottom_05_text);
            m_FingerPaintManager.setPaintType(5);
        }
        // The id is stored even when it matches no tool, which leaves the manager's type and the
        // icon unchanged.
        m_PaintTypeId = id;
    }

    /**
     * Gives the color button at index its own circle drawable, filled with the palette color and
     * outlined 6 px wide when selected or 1 px when not.
     */
    private void selectColorButton(boolean selected, int index) {
        int strokeWidth = (selected ? 6 : 1);
        // A white swatch gets a grey outline and every other color a white one, so the outline
        // always differs from a white fill.
        int strokeColor = ((FingerPaintPath.PAINT_COLOR[index] == 0xFFFFFFFF) ? 0xFF888888 : 0xFFFFFFFF);

        // mutate gives this button a drawable whose changes do not affect other drawables loaded
        // from the same resource.
        GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.badge_color_selection).mutate();
        drawable.setColor(FingerPaintPath.PAINT_COLOR[index]);
        drawable.setStroke(strokeWidth, strokeColor);

        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(m_paintColorContainerButtons[index], drawable);
        } else {
            m_paintColorContainerButtons[index].setBackgroundDrawable(drawable);
        }

        m_paintColorContainerButtons[index].invalidate();
    }

    /**
     * The argument is a palette index, not a view id. It moves the selection ring, colors the
     * toolbar button and sets the manager's color.
     */
    private void onChangePaintColor(int id) {
        // Deselects the previous index, read from the static field before it is overwritten at the
        // end.
        selectColorButton(false, m_ColorIndex);
        selectColorButton(true, id);

        m_btnPaintColor.setBackgroundColor(FingerPaintPath.PAINT_COLOR[id]);
        m_btnPaintColor.invalidate();

        m_FingerPaintManager.setPaintColor(FingerPaintPath.PAINT_COLOR[id]);
        m_ColorIndex = id;
    }

    /**
     * Rolls the manager back with restoreEdit before closing, so the discarded strokes are
     * dropped.
     */
    private void finishWithoutSave() {
        m_FingerPaintManager.restoreEdit();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Commits the edit, then renders and writes the image only when the intent has the plain
     * "PhotoID" key. Intents that use only EXTRA_PHOTO_ID report RESULT_OK without writing a file.
     */
    private void saveAndFinish() {
        m_FingerPaintManager.saveEdit();
        boolean saved = true;
        if (getIntent().hasExtra("PhotoID")) saved = savePaintImage();
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Renders the strokes onto a fresh image and writes it to the photo's output path as a
     * 95-quality JPEG. It then stores the rotation in the exif data and saves the ink data. It
     * returns true only when the JPEG encode succeeded.
     */
    private boolean savePaintImage() {
        int returnValue = 0;
        // Get suggested size
        int suggestWidth = m_PicassoHolder.getSuggestSize()[0];
        int suggestHeight = m_PicassoHolder.getSuggestSize()[1];

        float objectFrameSize[] = new float[2];
        objectFrameSize[0] = suggestWidth;
        objectFrameSize[1] = suggestHeight;
        float suggestFrameSize[] = new float[2];
        //max size 2048*2048
        suggestFrameSize[0] = 2048f;
        suggestFrameSize[1] = 2048f;
        // The size comes back as floats and is truncated to whole pixels for the request.
        objectFrameSize = Util.resizeToFitRegion(objectFrameSize, suggestFrameSize);
        suggestWidth = (int)objectFrameSize[0];
        suggestHeight = (int)objectFrameSize[1];

        Bitmap bitmap = m_PicassoHolder.getSkewedImage(suggestWidth, suggestHeight);
        Canvas canvas;
        if (bitmap != null) {
            canvas = new Canvas(bitmap);
            // Strokes are drawn straight onto the returned bitmap with the current rotation before
            // it is encoded.
            m_FingerPaintManager.drawAllObject(canvas, mRotateDegree);

            try {
                FileOutputStream fos = new FileOutputStream(m_SkewImageFileName);
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.flush();
                fos.close();
                // compress reports failure with false instead of throwing, so that case is handled
                // here, and a thrown exception is handled in the catch.
                returnValue = compressed ? 1 : 0;
            } catch (Exception e) {
                Log.e(TAG,"Save painted image error");
                returnValue = 0;
            }

            // Write the orientation into the image exif as well.
            ImageUtil.setExifOrientation(m_SkewImageFileName, mRotateDegree);

            // Recycle bitmap.
            bitmap.recycle();

            // Derives an ink file name when the photo has none. For the path "/a/b/img01.jpg", the
            // substring between the last slash and the last dot is "/img01", so the name is "."
            // plus the source folder path plus "/img01ink". With no slash, no dot, or a dot before
            // the slash, the name stays null and no ink is saved.
            if (null == m_InkDataFileName) {
                int start = m_SkewImageFileName.lastIndexOf("/");
                int end = m_SkewImageFileName.lastIndexOf(".");
                if ( start!= -1 && end != -1) {
                    if (end > start) {
                        m_InkDataFileName = "."+Util.getSourceFolderPath() + m_SkewImageFileName.substring(start, end) + "ink";
                    }
                }
            }
            // The ink data is saved, and its uri stored for the photo, only when the JPEG write
            // succeeded.
            if (m_InkDataFileName != null && returnValue == 1) {
                // Writes the strokes first, then records the ink uri for the photo.
                m_FingerPaintManager.save(m_InkDataFileName);
                DocumentManager documentManager = App.getDocumentManager();
                Uri uri = Uri.parse(m_InkDataFileName);
                documentManager.updatePhotoInkUri(mPhotoID, uri);
            }
        }
        return (returnValue == 1);
    }

    /**
     * Creates one round button per palette color in the color bar. The first button gets the edge
     * margin on its left, the last gets it on its right, and the others are separated by the
     * element margin.
     */
    private void setupPaintColorButtons() {
        m_paintColorContainerButtons = new ImageButton[FingerPaintPath.PAINT_COLOR.length];
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.fingerpaint_color_palette_elem_size);
        int edgeMargin = getResources().getDimensionPixelSize(R.dimen.fingerpaint_color_palette_edge_margin);
        int buttonMargin = getResources().getDimensionPixelSize(R.dimen.fingerpaint_color_palette_elem_margin);
        int marginLeft;
        int marginRight;
        for (int i = 0; i < FingerPaintPath.PAINT_COLOR.length; i++) {
            if (i == 0) {
                marginLeft = edgeMargin;
            } else {
                marginLeft = 0;
            }
            if (i == FingerPaintPath.PAINT_COLOR.length - 1) {
                marginRight = edgeMargin;
            } else {
                marginRight = buttonMargin;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
            params.setMargins(marginLeft,0,marginRight,0);
            m_paintColorContainerButtons[i] = new ImageButton(this);
            m_paintColorContainerButtons[i].setLayoutParams(params);
            // The view id is the color index, which onClick uses to tell color buttons from every
            // other view.
            m_paintColorContainerButtons[i].setId(i);
            m_paintColorContainerButtons[i].setOnClickListener(this);
            m_paintColorLinearLayout.addView(m_paintColorContainerButtons[i], i);

            selectColorButton(false, i);
        }
    }

    /**
     * Builds the width table for the size buttons, gives each button its tag and click handler,
     * and selects the button whose width equals the stored preference.
     */
    private void setupPaintSizeButtons() {
        int numberOfBtn = ((ViewGroup)m_paintSizeContainer).getChildCount();
        paintSizeBtnWidths = new float[numberOfBtn];
        for (int i = 0; i < paintSizeBtnWidths.length; i++) {
            // Evenly spaced from the minimum and never reaching the maximum. Example: four buttons
            // with bounds 4.8 and 69.6 step by 16.2, giving 4.8, 21.0, 37.2 and 53.4.
            paintSizeBtnWidths[i] = m_minStrokeSize + (m_maxStrokeSize - m_minStrokeSize)/numberOfBtn * i;
        }

        float paintSize = DEFAULT_PAINT_SIZE; //try default paint size
        {
            String paintSizeStr = PreferenceHolder.instance().getValue("pref_paint_brush_size");
            try {
                // A null or unparsable string throws, and the catch keeps the default.
                paintSize = Float.valueOf(paintSizeStr);
            }catch (Exception ex) {
            }
        }

        //calculate paint size button
        boolean isPaintSizeFind = false;
        for (int i = 0; i < numberOfBtn; i++) {
            View v = ((ViewGroup)m_paintSizeContainer).getChildAt(i);
            v.setOnClickListener(onPaintSizeClick);
            v.setTag(i);
            // Exact float comparison; it matches because the preference holds String.valueOf of a
            // table entry, as long as the scaled bounds are unchanged.
            if (paintSize != paintSizeBtnWidths[i]) {
                continue;
            }
            v.setSelected(true);
            isPaintSizeFind = true;
            m_FingerPaintManager.setPaintSize(paintSize);
        }

        // The fallback selects the second button, which needs at least two children, but sets the
        // stroke to DEFAULT_PAINT_SIZE rather than that button's width.
        if (!isPaintSizeFind) {
            View v = ((ViewGroup)m_paintSizeContainer).getChildAt(1);
            v.setSelected(true);
            m_FingerPaintManager.setPaintSize(DEFAULT_PAINT_SIZE);
        }
    }

    /**
     * Hides the container, anchor and frame of all three bars.
     */
    private void hideDrawableBars() {
        showPaintTypeBar(View.INVISIBLE);
        showPaintColorbar(View.INVISIBLE);
        showPaintSizeBar(View.INVISIBLE);
    }

    private void showPaintTypeBar(int mode) {
        m_paintTypeContainer.setVisibility(mode);
        m_paintTypeAnchor.setVisibility(mode);
        m_paintTypeFrame.setVisibility(mode);
    }

    private void showPaintColorbar(int mode) {
        m_paintColorContainer.setVisibility(mode);
        m_paintColorAnchor.setVisibility(mode);
        m_paintColorFrame.setVisibility(mode);
    }

    private void showPaintSizeBar(int mode) {
        m_paintSizeContainer.setVisibility(mode);
        m_paintSizeAnchor.setVisibility(mode);
        m_paintSizeFrame.setVisibility(mode);
    }

    /**
     * Hides everything first, so at most one bar is ever visible.
     */
    private void switchDrawableBars(int barType) {
        hideDrawableBars();
        switch(barType) {
            case BAR_TYPE_PAINT_TYPE:
                showPaintTypeBar(View.VISIBLE);
                break;
            case BAR_TYPE_PAINT_COLOR:
                showPaintColorbar(View.VISIBLE);
                break;
            case BAR_TYPE_PAINT_SIZE:
                showPaintSizeBar(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the view and the undo and redo buttons after the manager's history changes.
     */
    private void clickUndoButton() {
        m_FingerPaintManager.undo();
        m_PaintView.refresh();
        updateActionButton();
    }

    private void clickRedoButton() {
        m_FingerPaintManager.redo();
        m_PaintView.refresh();
        updateActionButton();
    }

    /**
     * Called only behind the SDK check in selectColorButton; a null view is ignored.
     */
    @TargetApi(16)
    private void setBackground(View v, Drawable d) {
        if (null != v)
            v.setBackground(d);
    }

    /**
     * Toggles the type bar. Only INVISIBLE counts as closed, so a container in any other state,
     * including GONE, is just hidden.
     */
    private void clickPaintTypeButton() {
        if (m_paintTypeContainer.getVisibility() == View.INVISIBLE) {
            switchDrawableBars(BAR_TYPE_PAINT_TYPE);
        } else {
            hideDrawableBars();
        }
    }

    private void clickPaintColorButton() {
        if (m_paintColorContainer.getVisibility() == View.INVISIBLE) {
            switchDrawableBars(BAR_TYPE_PAINT_COLOR);
        } else {
            hideDrawableBars();
        }
    }

    private void clickPaintSizeButton() {
        if (m_paintSizeContainer.getVisibility() == View.INVISIBLE) {
            switchDrawableBars(BAR_TYPE_PAINT_SIZE);
        } else {
            hideDrawableBars();
        }
    }

    /**
     * Hiding uses GONE, while onCreate starts the edit text as INVISIBLE.
     */
    private void setEditTextVisible(boolean visible) {
        mEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes all clicks registered in onCreate and setupPaintColorButtons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Color buttons use their index as the id, and generated resource ids are large values, so
        // they do not fall in this range. This check has to come before the switch.
        if (id >= 0 && id < FingerPaintPath.PAINT_COLOR.length) {
            // Change paint color
            onChangePaintColor(id);
            hideDrawableBars();
            return;
        }

        switch (id) {
            case R.id.btnfingerPaintBack:
                onBackPressed();
                break;
            case R.id.btnfingerPaintComplete:
                saveAndFinish();
                break;
            case R.id.btnPaintType:
                clickPaintTypeButton();
                break;
            case R.id.btnPaintSize:
                clickPaintSizeButton();
                break;
            case R.id.btnPaintColor:
                clickPaintColorButton();
                break;
                // undo and redo
            case R.id.btnPaintUndo:
                hideDrawableBars();
                clickUndoButton();
                break;
            case R.id.btnPaintRedo:
                hideDrawableBars();
                clickRedoButton();
                break;
            // change paint type
            case R.id.btn_paintType_pen:
            case R.id.btn_paintType_marker:
            case R.id.btn_paintType_shape:
            case R.id.btn_paintType_arrow:
            case R.id.btn_paintType_text:
                changePaintType(id);
                hideDrawableBars();
                setEditTextVisible(false);
                break;
            default:
                break;
        }
    }

    // for SeekBar Change Listener override Function
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // convert progress to stroke size true value
        float realStrokeSize = m_minStrokeSize + (m_maxStrokeSize - m_minStrokeSize) * (progress/100f);

        // Example with bounds 4.8 and 69.6: progress 50 gives 4.8 + 64.8 * 0.5 = 37.2; progress is
        // treated as running from 0 to 100.
        m_PaintSizeBarProgress = progress;
        m_FingerPaintManager.setPaintSize(realStrokeSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    /**
     * A long press on undo asks for confirmation before clearing every stroke; other views are
     * left unhandled.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnPaintUndo:
                DialogManager.showConfirmResetDialog(this, -1, R.string.confirm_reset_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearEdit runs only when the user confirms; the view and buttons are
                        // then refreshed.
                        m_FingerPaintManager.clearEdit();
                        m_PaintView.refresh();
                        updateActionButton();
                    }
                }, null);
                // The long press is reported as consumed.
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Public so the start-up task can refresh the buttons after strokes have been loaded.
     */
    public void updateActionButton() {
        m_btnPaintUndo.setEnabled(m_FingerPaintManager.canUndo());
        m_btnPaintRedo.setEnabled(m_FingerPaintManager.canRedo());
    }

    /**
     * Offers to save and close, close without saving, or stay on this screen.
     */
    private void popUpAbandonDialog() {
        // Create on click listener
        DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndFinish();
            }
        };
        DialogInterface.OnClickListener onNoClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithoutSave();
            }
        };
        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // The dialog takes the three listeners in the order save, discard, cancel.
        DialogManager.showSaveDialog(FingerPaintActivity.this, -1, R.string.ask_abandon_photo, onYesClick, onNoClick, onCancel);
    }

    /**
     * Completes the storage request made in onResume. When it is granted, loading starts; when it
     * is denied, the camera screen is started in this screen's place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onResumeInternal();
                } else {
                    Toast.makeText(FingerPaintActivity.this, getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                    // Restarts at the camera activity and closes this screen, since images cannot
                    // be loaded without storage access.
                    startActivity(PermissionCenter.getRestartActivityTask(FingerPaintActivity.this, CameraUtil.getCameraActivityClass()));
                    FingerPaintActivity.this.finish();
                }
                break;
        }
    }
}
