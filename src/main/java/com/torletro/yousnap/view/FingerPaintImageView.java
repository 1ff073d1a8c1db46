/*
 * Implements a finger-paint view on top of a zoomable image view: each stroke is recorded, in
 * image-bitmap coordinates, by the shared FingerPaintManager. Touch events drive touch_start,
 * touch_move and touch_up, which map view points through the inverse of the inherited matrix
 * before handing them to the manager. Finished objects are drawn into mPaintBitmap, and onDraw
 * overlays that bitmap and the stroke in progress on the image. While one finger paints, a
 * magnifier window is built by getCropRoiBitmap from the image, painted and in-progress bitmaps,
 * and drawMagnifier places it in a top corner away from the finger. setImageBitmap must run first
 * to allocate the bitmaps that the drawing and magnifier code read.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.torletro.yousnap.R;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.view.tiv.TouchImageView;

public class FingerPaintImageView extends TouchImageView {
	/**
	 * Minimum movement in view pixels on either axis before a move counts; a drift of 3 px in both
	 * x and y is ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Last accepted touch position in view coordinates, used for the move tolerance and as the
	 * magnifier centre.
	 */
	float lastX;
	float lastY;
	/**
	 * Image coordinates of the first tap in type 5, where the typed text is placed on the
	 * following tap.
	 */
	float pointEditTextX;
	float pointEditTextY;
    private FingerPaintActivity mActivity;
    private FingerPaintManager mFingerPaintManager = FingerPaintManager.instance();
    /**
     * Becomes true only once a move passes the tolerance with no second finger down, so a plain
     * tap never reaches touch_up through ACTION_UP.
     */
    private boolean mIsSingleTouch = false;
    private boolean mIsMultiTouch = false;
    private boolean m_bShowMagnifier;
    /**
     * False puts the magnifier on the left, true on the right; it flips whenever the finger enters
     * the current window.
     */
    private boolean m_bOverlapToggle;
    private Bitmap m_bitmapOffscreen;
    /**
     * RGB_565 copy of the image that getCropRoiBitmap samples; it is null until setImageBitmap
     * runs.
     */
    private Bitmap m_bitmapOffscreenCorner;
    private RectF m_magnifierWindow;
    private Bitmap m_bitmapRoi;					/* magnifier window */
    private Bitmap m_bitmapRoiBackground;
    private Paint m_paintRoiMask;
    private Paint m_paintRoiBorder;
    private Paint m_paintRoiFilter;
    /**
     * Lowest zoom the magnifier applies; a larger image scale from the matrix overrides it.
     */
    private float m_fMagnifierFactor = 1.2f;
    private Matrix m_matrixRoi = null;
    private Canvas m_canvasRoi;
    private Canvas m_canvasBackground;

    /**
     * SRC writes the mask outright, and SRC_IN then keeps source pixels only where the mask is
     * opaque.
     */
    private Xfermode m_xfermode_src = new  PorterDuffXfermode(PorterDuff.Mode.SRC);
    private Xfermode m_xfermode_src_in = new  PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * Committed objects, drawn at image resolution in image coordinates.
     */
    private Bitmap mPaintBitmap;
    private Canvas mPaintCanvas;
    /**
     * Scratch bitmap for the object in progress, filled only for the magnifier and cleared after
     * every frame.
     */
    private Bitmap mCurObjectBitmap;
    private Canvas mCurObjectCanvas;

    final int ROI_BORDER_COLOR = getResources().getColor(R.color.smart_note_roi_border);
    final float ROI_BORDER_SIZE = 3;
    final float ROI_CORNER_RADIUS = 18;
    final float dpScale = getResources().getDisplayMetrics().density;
    float BIRD_VIEW_WINDOW_SIZE = 180;
    /**
     * Square magnifier side in pixels; at density 2 this is 180*2+0.5 = 360.5, truncated to 360,
     * giving a radius of 180.
     */
    int BOX_WIDTH = (int) (BIRD_VIEW_WINDOW_SIZE*dpScale + 0.5f);
    int BOX_HEIGHT = (int) (BIRD_VIEW_WINDOW_SIZE*dpScale + 0.5f);
    int BOX_RADIUS = this.BOX_WIDTH / 2;
    int CORNER_RADIUS = 3;


    public FingerPaintImageView(Context context) {
        super(context);
        init(context);
    }

    public FingerPaintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Preallocates the magnifier buffers and paints once, so drawing frames do not allocate them;
     * the cast requires that the view sits in a FingerPaintActivity.
     */
    private void init(Context context) {
        this.m_bShowMagnifier = false;
        this.m_bOverlapToggle = false;
        // ARGB so the mask's transparent area survives; the background can be RGB_565 because
        // SRC_IN takes alpha from the mask.
        this.m_bitmapRoi = Bitmap.createBitmap(this.BOX_WIDTH, this.BOX_HEIGHT, Bitmap.Config.ARGB_8888);
        this.m_canvasRoi = new Canvas(m_bitmapRoi);
        this.m_bitmapRoiBackground = Bitmap.createBitmap(this.BOX_WIDTH, this.BOX_HEIGHT, Bitmap.Config.RGB_565);
        this.m_canvasBackground = new Canvas(this.m_bitmapRoiBackground);

        this.m_paintRoiMask = new Paint();                          //initialize mask for ROI window
        this.m_paintRoiMask.setColor(Color.BLACK);
        this.m_paintRoiMask.setStyle(Paint.Style.FILL);
        this.m_paintRoiMask.setAntiAlias(true);
        this.m_paintRoiBorder = new Paint();                        //initialize pen for window border
        this.m_paintRoiBorder.setColor(this.ROI_BORDER_COLOR);
        this.m_paintRoiBorder.setStyle(Paint.Style.STROKE);
        this.m_paintRoiBorder.setStrokeWidth(this.ROI_BORDER_SIZE * this.dpScale + 0.5f);
        m_paintRoiBorder.setAntiAlias(true);
        this.m_paintRoiFilter = new Paint();
        // Bitmap filtering is turned on for the magnified crop only below API level O.
        this.m_paintRoiFilter.setFilterBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? false : true);
        this.m_matrixRoi = new Matrix();
        this.m_matrixRoi.setScale(m_fMagnifierFactor, m_fMagnifierFactor);

        this.m_bitmapOffscreen = null;
        this.m_bitmapOffscreenCorner = null;
        this.m_magnifierWindow = null;

        this.mPaintBitmap = null;
        this.mPaintCanvas = null;
        this.mCurObjectBitmap = null;
        this.mCurObjectCanvas = null;

        mActivity = (FingerPaintActivity)context;
    }

    /**
     * Maps view points in place into image-bitmap coordinates; if the matrix cannot be inverted
     * the points stay unchanged.
     */
    private void convertCoordinate(float[] points){
        Matrix imageMatrix = new Matrix();
        if(matrix.invert(imageMatrix)) {
            imageMatrix.mapPoints(points);
        }
    }

    /**
     * Places the edit text's top-left corner at the raw view touch point.
     */
    private void adjustEditTextLayout(float x, float y) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(Math.round(x), Math.round(y), 0, 0);
        mActivity.mEditText.setLayoutParams(params);
    }

    /**
     * For type 5 the first tap shows the edit text there, and a later tap while text is present
     * creates the text object and finishes it immediately through touch_up. Other types hide the
     * edit text and start a new object at the mapped point.
     */
    private void touch_start(float x, float y) {
        float[] points = new float[] {x,y};
        if(mFingerPaintManager.getType() == 5) {
            // displayEditText returns true only when the edit text is empty, so this branch also
            // runs if a tap comes before anything was typed.
            if(displayEditText()) {
                adjustEditTextLayout(x, y);

                convertCoordinate(points);
                pointEditTextX = points[0];
                pointEditTextY = points[1];
            } else {
                String content = mActivity.mEditText.getText().toString();
                mFingerPaintManager.startNewObject(pointEditTextX, pointEditTextY, content);
                mActivity.mEditText.setText("");
                touch_up(x, y); // draw text when touchEnd
            }
        } else {
            displayEditText();
            convertCoordinate(points);
            mFingerPaintManager.resetCurObject();
            mFingerPaintManager.startNewObject(points[0], points[1], ""); // start new object in image coordinate
        }
    }

    private void touch_move(float x, float y) {
        float[] points = new float[] {x,y};
        convertCoordinate(points);
        mFingerPaintManager.updateCurObject(points[0], points[1]);
    }

    /**
     * Ends the object at the mapped point, commits it into mPaintCanvas and clears it from the
     * manager so onDraw stops drawing it as live.
     */
    private void touch_up(float x, float y) {
        float[] points = new float[] {x,y};
        convertCoordinate(points);

        mFingerPaintManager.endCurObject(points[0], points[1]);
        mFingerPaintManager.drawCurObject(mPaintCanvas);

        mFingerPaintManager.resetCurObject();

        mActivity.updateActionButton();
    }

    /**
     * In type 5 with an empty edit text, shows the box styled with the manager's colour and half
     * its size, then opens the keyboard. In every other case it hides the box and the keyboard and
     * returns false.
     */
    private boolean displayEditText() {
        boolean isDisplay = true;
        String content = mActivity.mEditText.getText().toString();
        if(mFingerPaintManager.getType() == 5
            && (content == null || "".equals(content))) { // add empty text object for editing
            mActivity.mEditText.setVisibility(View.VISIBLE); // show edit text
            mActivity.mEditText.setTextColor(mFingerPaintManager.getColor());
            mActivity.mEditText.setTextSize(mFingerPaintManager.getSize() / 2.0f);
            mActivity.mEditText.setPadding(0,0,0,0);

            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mActivity.mEditText, InputMethodManager.SHOW_IMPLICIT);
            mActivity.mEditText.requestFocus();
        } else {
            isDisplay = false;
            mActivity.mEditText.setVisibility(View.INVISIBLE); // hide edit text
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.mEditText.getWindowToken(), 0);
            mActivity.mEditText.clearFocus();
        }
        return isDisplay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save/restore pair keeps the matrix concat from reaching the magnifier, which is
        // drawn in view coordinates.
        canvas.save();
        if(mPaintBitmap != null) {
            canvas.concat(matrix);
            canvas.drawBitmap(mPaintBitmap, 0, 0, null);
        }
        // The live object is drawn after the concat, so it lines up with the committed bitmap in
        // image coordinates.
        mFingerPaintManager.drawCurObject(canvas);
        canvas.restore();

        if(m_bShowMagnifier) {
            // The live object goes into the scratch bitmap so the magnifier crop includes it.
            mFingerPaintManager.drawCurObject(mCurObjectCanvas);
            drawMagnifier(canvas);
        }

        if(mCurObjectCanvas != null) {
            // Clearing each frame keeps old positions of the live object out of the next magnifier
            // image.
            mCurObjectCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mIsMultiTouch = false; // single touch event
                m_bShowMagnifier = true;
                lastX = x;
                lastY = y;
                touch_start(x, y);
                invalidate();
            } break;
            // A second finger ends painting: a running stroke is committed and the event is passed
            // to the base view as a fresh ACTION_DOWN. If no move had started a stroke yet, the
            // object begun on down is discarded.
            case MotionEvent.ACTION_POINTER_DOWN: {
                mIsMultiTouch = true;
                if(mIsSingleTouch) {
                    touch_up(x, y);
                    m_bShowMagnifier = false;
                    invalidate();
                    mIsSingleTouch = false;
                    MotionEvent down = MotionEvent.obtain(event); // convert to pointer 1_down event
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.onTouchEvent(down);
                    down.recycle();
                } else {
                    m_bShowMagnifier = false;
                    mFingerPaintManager.resetCurObject();
                }
            } break;
            case MotionEvent.ACTION_MOVE: {
                final float dx = Math.abs(x - lastX);
                final float dy = Math.abs(y - lastY);
                // Both deltas are absolute, so any axis reaching 4 px accepts the move and updates
                // the reference point.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    lastX = x;
                    lastY = y;
                    // Once a second finger has touched, later moves never become painting until
                    // the next ACTION_DOWN clears mIsMultiTouch.
                    mIsSingleTouch = mIsMultiTouch ? false : true;
                    if(mIsSingleTouch) {
                        touch_move(x, y);
                        invalidate();
                    }
                }
            } break;
            // Cancel is treated like a lift, so an interrupted stroke is still committed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if(mIsSingleTouch) {
                    touch_up(x, y);
                    invalidate();
                    mIsSingleTouch = false;
                }
                m_bShowMagnifier = false;
            } break;
        }
        // Every event also reaches the base view, which keeps its own gesture handling alongside
        // painting.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Rebuilds the committed layer from every object held by the manager, for example after
     * objects change outside this view.
     */
    public void refresh() {
        if(mPaintBitmap != null && mPaintCanvas != null) {
            mPaintBitmap.eraseColor(Color.TRANSPARENT);
            mFingerPaintManager.drawAllObject(mPaintCanvas, 0);
            invalidate();
        }
    }

    /**
     * Frees the committed layer and its canvas; the scratch and offscreen bitmaps are left as they
     * are.
     */
    public void release() {
        if(mPaintBitmap != null) {
            mPaintBitmap.recycle();
            mPaintBitmap = null;
        }
        mPaintCanvas = null;
        System.gc();
    }

    /**
     * The window is chosen from the toggle, and if the finger lies inside it, it jumps to the
     * other side for this frame and the toggle flips for later frames. At density 2 the margin is
     * 20.5 and border_radius is (360-20.5)/2+0.5 = 170.25, so each crosshair arm extends about
     * 28.4 px from the centre.
     */
    private void drawMagnifier(Canvas canvas) {
        float[] points = new float[] {lastX, lastY};
        float width = BOX_WIDTH;
        float height = BOX_HEIGHT;
        float margin_left = 10*dpScale + 0.5f;
        float margin_top = 10*dpScale + 0.5f;
        float border_radius = (BOX_WIDTH - margin_left) / 2 + 0.5f;
        float offsetX = 0;
        RectF leftWindow = new RectF(margin_left, margin_top, width, height);
        RectF rightWindow = new RectF(canvas.getWidth()-width-margin_left, margin_top, canvas.getWidth()-margin_left, height);

        if(m_bOverlapToggle == false) { //is left
            m_magnifierWindow = leftWindow;
        } else {
            m_magnifierWindow = rightWindow;
            offsetX = m_magnifierWindow.left;
        }

        convertCoordinate(points);
        // The crop is centred on the touch point in image coordinates, while the window test below
        // uses view coordinates.
        getCropRoiBitmap(m_bitmapOffscreenCorner, (int)points[0], (int)points[1]);
        // move the window to the other side when the touch point lies inside it
        if(m_magnifierWindow.contains(lastX, lastY)) {
            if(m_bOverlapToggle == false) {
                m_magnifierWindow = rightWindow; //switch to right side
                offsetX = m_magnifierWindow.left;
            } else {
                m_magnifierWindow = leftWindow; //switch to left side
                offsetX = 0;
            }
            m_bOverlapToggle = !m_bOverlapToggle;
        }

        canvas.drawBitmap(this.m_bitmapRoi, offsetX, 0, null);

        if(m_bOverlapToggle == true)
            m_magnifierWindow.left += margin_left;

        canvas.drawRect(m_magnifierWindow, m_paintRoiBorder);

        canvas.drawLine(m_magnifierWindow.left+border_radius, m_magnifierWindow.top+border_radius-border_radius/6, m_magnifierWindow.left+border_radius, m_magnifierWindow.top+border_radius+border_radius/6, m_paintRoiBorder);
        canvas.drawLine(m_magnifierWindow.left+border_radius-border_radius/6, m_magnifierWindow.top+border_radius, m_magnifierWindow.left+border_radius+border_radius/6, m_magnifierWindow.top+border_radius, m_paintRoiBorder);
    }

    /**
     * Copies a BOX-sized region centred on the point from the image, committed and live layers
     * into the background buffer, zoomed about its centre. It then masks that into the ROI bitmap
     * over the window rectangle.
     */
    private void getCropRoiBitmap(Bitmap bitmap, int centerX, int centerY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int sx = centerX - this.BOX_RADIUS - this.CORNER_RADIUS;
        int sy = centerY - this.BOX_RADIUS - this.CORNER_RADIUS;
        int sw = this.BOX_WIDTH;
        int sh = this.BOX_HEIGHT;
        int dx = 0;
        int dy = 0;
        float bOffsetX = 0;
        float bOffsetY = 0;
        float[] m = new float[9];

        matrix.getValues(m);
        // The zoom is the larger of 1.2 and the image's current x scale; at scale 2 the crop is
        // enlarged by 2.
        if(m_fMagnifierFactor >= m[Matrix.MSCALE_X]) {
            bOffsetX = (sw * m_fMagnifierFactor - sw)/2f;
            bOffsetY = (sh * m_fMagnifierFactor - sh)/2f;
            this.m_matrixRoi.setScale(m_fMagnifierFactor, m_fMagnifierFactor);
        }
        else {
            bOffsetX = (sw * m[Matrix.MSCALE_X] - sw)/2f;
            bOffsetY = (sh * m[Matrix.MSCALE_Y] - sh)/2f;
            this.m_matrixRoi.setScale(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y]);
        }

        // X-coordinate adjusting
        if(sx < 0) {
            sw += sx;
            sx = 0;
            dx = BOX_WIDTH - sw;

            bOffsetX -= bOffsetX / this.BOX_RADIUS * (this.BOX_RADIUS - centerX + this.CORNER_RADIUS);
        }
        else if(sx > w-BOX_WIDTH-1) {
            sw = w - sx;
        }

        // Y-Coordinate adjusting
        if(sy < 0) {
            sh += sy;
            sy = 0;
            dy = BOX_HEIGHT - sh;
            bOffsetY -= bOffsetY / this.BOX_RADIUS * (this.BOX_RADIUS - centerY + this.CORNER_RADIUS);
        }
        else if(sy > h-BOX_WIDTH-1) {
            sh = h - sy;
        }

        // The width or height can drop to zero or below at the far edges, and then no copy is
        // made, leaving the previous background in place.
        if(sw > 0 && sh > 0) { // avoid it is out of bitmap when ACTION_DOWN and ACTION_UP positions are the same on right/bottom border
            Rect src = new Rect(sx, sy, sx+sw, sy+sh);
            Rect dst = new Rect(dx, dy, dx+sw, dy+sh);
            this.m_matrixRoi.getValues(m);

            // The layers are drawn in order from image to committed to live, so painting appears
            // on top of the picture.
            m_canvasBackground.save();
            m_canvasBackground.drawColor(Color.BLACK);
            m_canvasBackground.scale(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], BOX_RADIUS, BOX_RADIUS);
            m_canvasBackground.drawBitmap(bitmap, src, dst, m_paintRoiFilter);
            m_canvasBackground.drawColor(Color.TRANSPARENT);
            m_canvasBackground.drawBitmap(mPaintBitmap, src, dst, m_paintRoiFilter);
            m_canvasBackground.drawColor(Color.TRANSPARENT);
            m_canvasBackground.drawBitmap(mCurObjectBitmap, src, dst, m_paintRoiFilter);
            m_canvasBackground.restore();
        }

        // draw the mask, then keep only the background pixels inside it
        m_paintRoiMask.setXfermode(m_xfermode_src);
        m_canvasRoi.drawRect(m_magnifierWindow, m_paintRoiMask);
        m_paintRoiMask.setXfermode(m_xfermode_src_in);
        m_canvasRoi.drawBitmap(m_bitmapRoiBackground, 0, 0, m_paintRoiMask);
        System.gc();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        release();

        this.m_bitmapOffscreen = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        this.m_bitmapOffscreenCorner = Bitmap.createBitmap(this.m_bitmapOffscreen).copy(Bitmap.Config.RGB_565, true);

        mPaintBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mPaintBitmap.eraseColor(Color.TRANSPARENT);
        mPaintCanvas = new Canvas(mPaintBitmap);

        mCurObjectBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mCurObjectBitmap.eraseColor(Color.TRANSPARENT);
        mCurObjectCanvas = new Canvas(mCurObjectBitmap);

        // update canvas size for align between display and preview
        int[] canvasSize = mFingerPaintManager.getCanvasSize();
        if(canvasSize[0] == 0 && canvasSize[1] == 0) {
            mFingerPaintManager.setCanvasSize(mPaintCanvas.getWidth(), mPaintCanvas.getHeight());
        }

        mFingerPaintManager.drawAllObject(mPaintCanvas, 0); // draw full paths
        super.setImageBitmap(bitmap); // display
    }
}
