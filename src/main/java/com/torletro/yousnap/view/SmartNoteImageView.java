/*
 * Shows an image in a custom ImageView and lets the user drag a four-corner quadrilateral over it,
 * shading everything outside it and drawing edges, corner handles and edge-midpoint handles.
 * Callers give the real and displayed sizes with setupImageSourceSize, hand over the bitmap with
 * initView, then exchange corners in full-resolution pixels through setCornersPos and
 * getCornersPos, which scale them to and from display coordinates offset by CORNER_RADIUS.
 * onTouchEvent grabs the nearest corner or midpoint handle on press, moves corners on drag while
 * rebuilding the midpoints and a circular magnifier crop, and reorders the corners on release if
 * opposite edges cross. onDraw renders from the shared point arrays, paints and bitmaps, and
 * release frees them.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.Util;

/**
 * Corner order 0..3 is cyclic: edge i runs from corner i to corner (i+1) % CORNER_COUNT, and
 * midpoint handle i sits on that edge; the mask, the lines, the midpoint handles and the drag math
 * all depend on this order.
 */
public class SmartNoteImageView extends ImageView {
    final String TAG = "SmartNoteImageView";

    /**
     * Starting values only; initialize overwrites all four from a screen dimension before anything
     * is drawn. BOX_WIDTH by BOX_HEIGHT is the size of the magnifier bitmaps, BOX_RADIUS is half
     * of it, and MAGNIFIER_RADIUS is the visible circle, 10 px smaller than the box.
     */
    int BOX_WIDTH = 150;
    int BOX_HEIGHT = BOX_WIDTH;
    int BOX_RADIUS = BOX_WIDTH / 2;
    int MAGNIFIER_RADIUS = BOX_RADIUS - 10;
    /**
     * Instance initializers like this run inside the constructor right after super(...) returns,
     * so getResources() already works here.
     */
    final int MASK_COLOR = getResources().getColor(R.color.smart_note_mask);

    final float CORNER_STROKE_SIZE = 4.0f;
    final float CORNER_STROKE_SHADOW_SIZE = 1.0f;
    final int CORNER_BORDER_COLOR = getResources().getColor(R.color.smart_note_corner_border);
    final int CORNER_FILL_COLOR = getResources().getColor(R.color.smart_note_corner_filled);
    final int CORNER_SHADOW_COLOR = getResources().getColor(R.color.smart_note_corner_shadow);

    /**
     * Also replaced in initialize. Display coordinates carry a CORNER_RADIUS margin: setCornersPos
     * and getCornersPos map the real image onto a span of the scaled size minus CORNER_DIAMETER
     * that starts at CORNER_RADIUS.
     */
    int CORNER_DIAMETER = 36;
    int CORNER_RADIUS = CORNER_DIAMETER / 2;

    final int LINE_COLOR = getResources().getColor(R.color.smart_note_line);
    final float LINE_STROKE_SIZE = 6.0f;
    /**
     * Dash pattern of 15 px drawn and 25 px gap, repeated, starting 1 px into the pattern; used by
     * m_paintLine when m_nLineStyle is 0.
     */
    final PathEffect DASH_EFFECT = new DashPathEffect(new float[]{15, 25, 15, 25}, 1);

    /*
    *  Config value for Number of corner shape, default is 4
    */
    private static final int CORNER_COUNT = 4;

    /*
    *  Config value for enable Magnifier, default is true
    */
    private boolean m_bEnableMagnifier = true;

    /*
    *  Config value for Magnifier type, default is 1, valid is 1 and 2
    */
    private int m_nMagnifierPosType = 1;    // 1: above left of the touch point, 2: fixed at the image corner

    /*
    *  Config value for Magnifier scale factor, default is 1.2
    */
    private float m_fMagnifierFactor = 1.2f;

    /*
    *  Config value for Magnifier content type, default is "+", valid is 1 and 2
    */
    private int m_nMagnifierContentType = 1;    // 1: "+", 2: preview

    /*
    *  Config value for sticky mode, default is stick to perpendicular line, valid is 1 and 2
    */
    private int m_nStickMode = 1;   // 1: sticky to perpendicular line, 2: sticky to corner point

    /*
    *  Config value Line style, default is 0, valid is 0(dashed path) and 1(straight line)
    */
    private int m_nLineStyle = 0;   // 0: dashed path, 1: straight line

    /*
    *  Config value Corner style, default is rectangle(0), valid is 0(rectangle) and 1(circle)
    */
    private int m_nCornerStyle = 0;   // 0: rect, 1: circle
    /**
     * True while a corner drag shows the magnifier. It is set on ACTION_DOWN only if the offscreen
     * corner bitmap is at least BOX_WIDTH by BOX_HEIGHT, and cleared on ACTION_UP.
     */
    private boolean m_bShowMagnifier;

    /*
    *  ROI for Magnifier
    */
    final int ROI_BACKGROUND_COLOR = getResources().getColor(R.color.smart_note_roi_background);
    final int ROI_BORDER_COLOR = getResources().getColor(R.color.smart_note_roi_border);
    final float ROI_BORDER_SIZE = 3.0f;

    /**
     * Filtered, dithered paint used only when onDraw draws m_bitmapSrc into m_rectDstRegion.
     */
    private Paint m_paint;
    private Paint m_paintMask;
    /**
     * Shared by all handle drawing, which changes its style, colour and stroke width step by step;
     * onDraw ends by setting it back to STROKE with CORNER_BORDER_COLOR.
     */
    private Paint m_paintCorner;
    private Paint m_paintLine;
    /**
     * m_paintRoiBorder and m_paintRoiMask are created in initView, so drawMagnifier and
     * getCropRoiBitmap depend on initView having run.
     */
    private Paint m_paintRoiBorder;
    private Paint m_paintRoiMask;

    /**
     * m_bitmapSrc is the bitmap passed to initView and drawn by onDraw. m_bitmapRoi holds the
     * circle-clipped magnifier image and m_bitmapRoiBackground its unclipped staging image.
     * m_bitmapOffscreen is the image scaled to display size, and m_bitmapOffscreenCorner is a
     * mutable copy that handles can be drawn onto. releaseBitmaps recycles all five.
     */
    private Bitmap m_bitmapSrc;
    private Bitmap m_bitmapRoi;
    private Bitmap m_bitmapRoiBackground;
    private Bitmap m_bitmapOffscreen;
    private Bitmap m_bitmapOffscreenCorner;

    private Point m_pointRealPos[];  // current real coordinate in pixel
    private Point m_pointDisplayPos[];  // current coordinate displaying on screen
    private Point m_pointStickPos[];  // current stick coordinate displaying on screen


    /**
     * Filled when a midpoint handle is pressed. Stick mode 1 works out each move from these copies
     * rather than from the live arrays, so every move is measured from the press position and not
     * from the previous move.
     */
    private Point m_pointCopiedDisplayPos[];    // copied and current coordinate displaying on screen
    private Point m_pointCopiedStickPos[];    // copied and current stick coordinate displaying on screen

    /**
     * Index of the corner being dragged, or -1. It is set on ACTION_DOWN and reset on ACTION_UP.
     */
    private int m_nActiveIndex;
    /**
     * Index of the pressed midpoint handle, or -1; handle i moves the edge from corner i to corner
     * i+1. It is used only when no corner was grabbed.
     */
    private int m_nActiveStickIndex;

    /**
     * Last touch position in view coordinates. During a corner drag it is clamped like the corner
     * itself, so drawMagnifier places the box from the clamped point.
     */
    private int m_nCurrentPosX;
    private int m_nCurrentPosY;

    /**
     * Full-resolution image size in pixels, used by setCornersPos and getCornersPos; -1 until
     * setupImageSourceSize is called.
     */
    private int m_nSrcRealWidth;
    private int m_nSrcRealHeight;
    /**
     * View size that onMeasure reports once a drawable is set.
     */
    private int m_nSrcScaledWidth;
    private int m_nSrcScaledHeight;
    /**
     * Size at which the image is drawn and the offscreen bitmaps are made, set by initView.
     * Corners are kept between CORNER_RADIUS and this size plus CORNER_RADIUS.
     */
    private int m_nSrcImageWidth;
    private int m_nSrcImageHeight;

    /**
     * Each canvas draws into the bitmap with the matching name: Background into
     * m_bitmapRoiBackground, Roi into m_bitmapRoi, and OffscreenCorner into
     * m_bitmapOffscreenCorner.
     */
    private Canvas m_canvasBackground;
    private Canvas m_canvasRoi;
    private Canvas m_canvasOffscreenCorner;

    /**
     * Reused paths. m_pathMask is rebuilt on every draw, and m_pathLine is reset after each
     * segment so segments do not pile up.
     */
    private Path m_pathMask;
    private Path m_pathLine;

    /**
     * Destination rectangle for the source bitmap, reused by onDraw instead of allocating a new
     * one each frame.
     */
    private Rect m_rectDstRegion = new Rect(0, 0, 0, 0);
    /**
     * When false, onDraw draws only the background and the image: no mask, lines, handles or
     * magnifier.
     */
    private boolean m_bShowCorners = true;

    /**
     * getCropRoiBitmap switches m_paintRoiMask between these two modes to clip the magnified crop
     * to a circle.
     */
    private Xfermode m_xfermode_src = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private Xfermode m_xfermode_src_in = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * Scales the crop by m_fMagnifierFactor. It is set up in initialize and rebuilt by
     * setMagnifierScaleFactor.
     */
    private Matrix m_matrixRoi = null;
    private Bitmap m_bitmapFake;

    public SmartNoteImageView(Context context) {
        this(context, null);
    }

    public SmartNoteImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain to this one with null attributes and style 0. When this
     * body starts, all field initializers, including the resource colours, have already run.
     */
    public SmartNoteImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        m_Activity = null;
        // 1x1 placeholder shown in place of any bitmap set on this view
        m_bitmapFake = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        initialize();
    }

    private Activity m_Activity;

    /**
     * Clamps each point in place to CORNER_RADIUS..m_nSrcImageWidth + CORNER_RADIUS horizontally,
     * and to the matching range vertically. Example: with CORNER_RADIUS 20 and an image 800 wide,
     * x = -5 becomes 20 and x = 900 becomes 820.
     */
    private void checkEdge(Point[] pointSticks) {
        for (int i = 0; i < CORNER_COUNT; i++) {
            if (pointSticks[i].x < CORNER_RADIUS) {
                pointSticks[i].x = CORNER_RADIUS;
            } else if (pointSticks[i].x > m_nSrcImageWidth + CORNER_RADIUS) {
                pointSticks[i].x = m_nSrcImageWidth + CORNER_RADIUS;
            }
            if (pointSticks[i].y < CORNER_RADIUS) {
                pointSticks[i].y = CORNER_RADIUS;
            } else if (pointSticks[i].y > m_nSrcImageHeight + CORNER_RADIUS) {
                pointSticks[i].y = m_nSrcImageHeight + CORNER_RADIUS;
            }
        }
    }

    /**
     * Draws the current edges and corner handles onto the mutable offscreen copy, so the preview
     * magnifier (content type 2) shows them. Midpoint handles and the mask are not drawn here. It
     * must run before getCropRoiBitmap reads m_bitmapOffscreenCorner.
     */
    private void drawCornersOnOffscreenBitmap() {
        int halfCornerCount = CORNER_COUNT >> 1;
        // Repaints the plain scaled image first, which wipes out the handles drawn by the previous
        // call.
        m_canvasOffscreenCorner.drawBitmap(m_bitmapOffscreen, 0, 0, null);
        m_canvasOffscreenCorner.save();
        // Display coordinates are offset by CORNER_RADIUS from image coordinates, and this bitmap
        // has no margin, so this shift lines the handles up with the image. The restore at the end
        // undoes the shift for the next call.
        m_canvasOffscreenCorner.translate(-CORNER_RADIUS, -CORNER_RADIUS);

        for (int i = 0; i < CORNER_COUNT; i++) {
            m_paintCorner.setColor(LINE_COLOR);
            m_paintCorner.setStyle(Paint.Style.STROKE);
            // The dashed style uses m_paintLine. The straight style uses m_paintCorner, which was
            // just set to LINE_COLOR and STROKE.
            if (m_nLineStyle == 0) {
                m_pathLine.moveTo(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y);
                m_pathLine.lineTo(m_pointDisplayPos[(i + 1) % CORNER_COUNT].x, m_pointDisplayPos[(i + 1) % CORNER_COUNT].y);
                m_canvasOffscreenCorner.drawPath(m_pathLine, m_paintLine);
                m_pathLine.reset();
            } else if (m_nLineStyle == 1) {
                m_canvasOffscreenCorner.drawLine(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y,
                        m_pointDisplayPos[(i + 1) % CORNER_COUNT].x, m_pointDisplayPos[(i + 1) % CORNER_COUNT].y, m_paintCorner);
            }
        }
        // Each handle gets a border stroke, then a filled shape of the same size drawn on top.
        for (int i = 0; i < CORNER_COUNT; i++) {
            m_paintCorner.setStyle(Paint.Style.STROKE);
            m_paintCorner.setColor(CORNER_BORDER_COLOR);
            if (m_nCornerStyle == 0) {
                m_canvasOffscreenCorner.drawRect(m_pointDisplayPos[i].x - CORNER_RADIUS, m_pointDisplayPos[i].y - CORNER_RADIUS,
                        m_pointDisplayPos[i].x + CORNER_RADIUS, m_pointDisplayPos[i].y + CORNER_RADIUS, m_paintCorner);
            } else if (m_nCornerStyle == 1) {
                m_canvasOffscreenCorner.drawCircle(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y, CORNER_RADIUS, m_paintCorner);
            }

            m_paintCorner.setStyle(Paint.Style.FILL);
            m_paintCorner.setColor(CORNER_FILL_COLOR);
            if (m_nCornerStyle == 0) {
                m_canvasOffscreenCorner.drawRect(m_pointDisplayPos[i].x - CORNER_RADIUS, m_pointDisplayPos[i].y - CORNER_RADIUS,
                        m_pointDisplayPos[i].x + CORNER_RADIUS, m_pointDisplayPos[i].y + CORNER_RADIUS, m_paintCorner);
            } else if (m_nCornerStyle == 1) {
                m_canvasOffscreenCorner.drawCircle(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y, CORNER_RADIUS, m_paintCorner);
            }
        }
        m_canvasOffscreenCorner.restore();
    }

    /**
     * Draws the bitmap built by getCropRoiBitmap, a ring, and optionally a '+', at a spot chosen
     * by nType. The box is BOX_WIDTH by BOX_HEIGHT with its top-left corner at the origin. Any
     * nType other than 1 or 2 leaves the origin at (0,0).
     */
    private void drawMagnifier(Canvas canvas, int nType) {
        int originX = 0;
        int originY = 0;

        switch (nType) {
            case 1:     // 1: above left of the touch point
                // Type 1 puts the box three magnifier radii up and to the left of the touch.
                // Example with CORNER_RADIUS 20, MAGNIFIER_RADIUS 90 and a touch at (100,100):
                // both coordinates come out as -170, so x moves right of the touch to 100 + 20 +
                // 90 = 210 and y is clamped to 20.
                originX = m_nCurrentPosX + (-3 * MAGNIFIER_RADIUS);
                originY = m_nCurrentPosY + (-3 * MAGNIFIER_RADIUS);
                if (originX < CORNER_RADIUS && originY < CORNER_RADIUS) {
                    originX = m_nCurrentPosX + CORNER_RADIUS + (MAGNIFIER_RADIUS * 1);  // move to right
                }
                // Clamp so the box never starts left of or above the image area.
                if (originX < CORNER_RADIUS) {
                    originX = CORNER_RADIUS;
                }
                if (originY < CORNER_RADIUS) {
                    originY = CORNER_RADIUS;
                }
                break;
            case 2:     // 2: top left corner, or bottom left corner when the touch is near the top left
                // Type 2 uses the up-left estimate only to pick a corner of the image. If that
                // estimate falls off the top-left, the box goes to the bottom-left; otherwise it
                // sits at the top-left. Example: image height 800, BOX_HEIGHT 200 and
                // CORNER_RADIUS 20 give y = 620 for the bottom-left case.
                originX = m_nCurrentPosX + (-3 * MAGNIFIER_RADIUS);
                originY = m_nCurrentPosY + (-3 * MAGNIFIER_RADIUS);
                if (originX < CORNER_RADIUS && originY < CORNER_RADIUS) {
                    originX = CORNER_RADIUS;
                    originY = CORNER_RADIUS + m_nSrcImageHeight - BOX_HEIGHT;
                } else {
                    originX = CORNER_RADIUS;
                    originY = CORNER_RADIUS;
                }
                break;
        }

        // draw magnifier
        canvas.drawBitmap(m_bitmapRoi, originX, originY, null);

        // The ring is centred on the box, one pixel outside the MAGNIFIER_RADIUS circle that
        // getCropRoiBitmap keeps.
        canvas.drawCircle(originX + (BOX_WIDTH / 2), originY + (BOX_HEIGHT / 2), MAGNIFIER_RADIUS + 1, m_paintRoiBorder);
        if (m_nMagnifierContentType == 1) {     // draw "+"
            // Each crosshair arm reaches BOX_RADIUS/6 from the centre. For example, 100/6 = 16 px
            // gives a 32 px '+' over the spot matching the touch.
            canvas.drawLine(originX + BOX_RADIUS, originY + BOX_RADIUS - (BOX_RADIUS / 6), originX + BOX_RADIUS, originY + BOX_RADIUS + (BOX_RADIUS / 6), m_paintRoiBorder);
            canvas.drawLine(originX + BOX_RADIUS - (BOX_RADIUS / 6), originY + BOX_RADIUS, originX + BOX_RADIUS + (BOX_RADIUS / 6), originY + BOX_RADIUS, m_paintRoiBorder);
        }
    }

    /**
     * Returns the index of the point nearest (posX, posY) by Euclidean distance, or -1 when even
     * the nearest point is more than 50 px away. Ties keep the lower index because the comparison
     * is strict. Example: a point at (100,60) and a touch at (130,100) are exactly 50 px apart,
     * which still counts as a hit.
     */
    private int getClosestPointIndex(Point[] pointSticks, float posX, float posY) {
        double minDeltaPixel = Double.MAX_VALUE;
        int nActiveIndex = -1;

        for (int i = 0; i < CORNER_COUNT; i++) {
            double xDiffSquare = (double) (posX - pointSticks[i].x) * (posX - pointSticks[i].x);
            double yDiffSquare = (double) (posY - pointSticks[i].y) * (posY - pointSticks[i].y);
            double deltaPixel = Math.sqrt(xDiffSquare + yDiffSquare);

            if (deltaPixel < minDeltaPixel) {
                minDeltaPixel = deltaPixel;
                nActiveIndex = i;
            }
        }

        if (minDeltaPixel > 50) {
            return -1;  // touch pressed on the anywhere except Corner position
        }
        return nActiveIndex;
    }

    /**
     * Builds the magnifier image in m_bitmapRoi. It crops a BOX_WIDTH by BOX_HEIGHT area of
     * srcBitmap centred on the touch, enlarges it with m_matrixRoi, centres it on the
     * black-cleared staging bitmap, then keeps only a circle of MAGNIFIER_RADIUS. currPos is in
     * display coordinates, which is why CORNER_RADIUS is also subtracted to reach bitmap
     * coordinates.
     */
    private void getCropRoiBitmap(Bitmap srcBitmap, int currPosX, int currPosY) {
        int imageWidth = srcBitmap.getWidth();
        int imageHeight = srcBitmap.getHeight();

        int originX = currPosX - BOX_RADIUS - CORNER_RADIUS;
        int originY = currPosY - BOX_RADIUS - CORNER_RADIUS;
        int toX = 0;
        int toY = 0;
        int width = BOX_WIDTH;
        int height = BOX_HEIGHT;

        // Scaling grows the crop by width * (factor - 1), and half of that growth hangs off each
        // side so the touch stays centred. Example: width 200 and factor 1.2 give 240 px, so the
        // margin is 20.
        float marginHorizontal = (width * m_fMagnifierFactor - width) / 2;
        float marginVertical = (height * m_fMagnifierFactor - height) / 2;
        // Near the left edge the crop starts at 0 and is narrower. It is drawn shifted right by
        // the missing width, with the margin reduced in proportion. Example: currPosX 70,
        // BOX_RADIUS 100 and CORNER_RADIUS 20 give originX -50, width 150, toX 50, and margin 20 -
        // 0.2 * 50 = 10.
        if (originX < 0) {
            toX = originX;
            originX = 0;
            width = width + toX;
            toX = BOX_WIDTH - width;
            marginHorizontal = marginHorizontal - (marginHorizontal / BOX_RADIUS) * (BOX_RADIUS - currPosX + CORNER_RADIUS);
        } else if (originX > imageWidth - BOX_WIDTH - 1) {
            width = imageWidth - originX;
        }
        // The same clipping applied to the top edge, with the bottom edge cut at the bitmap's
        // height.
        if (originY < 0) {
            toY = originY;
            originY = 0;
            height = height + toY;
            toY = BOX_HEIGHT - height;
            marginVertical = marginVertical - (marginVertical / BOX_RADIUS) * (BOX_RADIUS - currPosY + CORNER_RADIUS);
        } else if (originY > imageHeight - BOX_WIDTH - 1) {
            height = imageHeight - originY;
        }

        // If the crop would be empty, the staging bitmap keeps its previous contents.
        if (width > 0 && height > 0) {
            // With the matrix, createBitmap returns the crop already scaled by m_fMagnifierFactor.
            // The temporary bitmap is recycled right after it is drawn.
            Bitmap roiBitmap = Bitmap.createBitmap(srcBitmap, originX, originY, width, height, m_matrixRoi, true);
            m_canvasBackground.drawColor(Color.BLACK);
            m_canvasBackground.drawBitmap(roiBitmap, toX - marginHorizontal, toY - marginVertical, null);
            roiBitmap.recycle();
        }

        Bitmap roiBitmapBg = Bitmap.createBitmap(m_bitmapRoiBackground);
        // SRC writes an opaque circle, in the paint's default black, into the magnifier bitmap.
        // SRC_IN then keeps the staging image only where that circle is opaque, so everything
        // outside the circle stays transparent.
        m_paintRoiMask.setXfermode(m_xfermode_src);
        m_canvasRoi.drawCircle(BOX_WIDTH / 2, BOX_HEIGHT / 2, MAGNIFIER_RADIUS, m_paintRoiMask);
        m_paintRoiMask.setXfermode(m_xfermode_src_in);
        m_canvasRoi.drawBitmap(roiBitmapBg, 0, 0, m_paintRoiMask);

        roiBitmapBg.recycle();
        System.gc();
    }

    /**
     * Works out every size from a screen dimension, then resets all state and creates the point
     * arrays, paints, paths and matrix. It is called once, from the constructor. Example for a
     * width of 1200: BOX 200, BOX_RADIUS 100, MAGNIFIER_RADIUS 90, CORNER_DIAMETER 40,
     * CORNER_RADIUS 20.
     */
    private void initialize() {
        int width = Util.getScreenSize(getContext())[0];
        // In portrait, the other entry returned by Util.getScreenSize is used.
        if (Util.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            width = Util.getScreenSize(getContext())[1];
        }
        // Size calculation
        BOX_WIDTH = width / 6;
        BOX_HEIGHT = width / 6;
        BOX_RADIUS = BOX_WIDTH / 2;
        MAGNIFIER_RADIUS = BOX_RADIUS - 10;


        if (m_nCornerStyle == 0) {
            CORNER_DIAMETER = width / 30;
        } else {
            CORNER_DIAMETER = width / 30;
        }
        CORNER_RADIUS = CORNER_DIAMETER / 2;



        m_bitmapSrc = null;
        m_bitmapRoi = null;
        m_bitmapRoiBackground = null;
        m_bitmapOffscreen = null;
        m_bitmapOffscreenCorner = null;

        m_nSrcRealWidth = -1;
        m_nSrcRealHeight = -1;
        m_nSrcScaledWidth = -1;
        m_nSrcScaledHeight = -1;

        m_canvasBackground = null;
        m_canvasRoi = null;
        m_canvasOffscreenCorner = null;

        m_nActiveIndex = -1;
        m_nActiveStickIndex = -1;
        m_bShowMagnifier = false;

        // Each array holds CORNER_COUNT separate Point objects, which the other methods update in
        // place.
        m_pointRealPos = new Point[CORNER_COUNT];
        m_pointDisplayPos = new Point[CORNER_COUNT];
        m_pointStickPos = new Point[CORNER_COUNT];

        m_pointCopiedDisplayPos = new Point[CORNER_COUNT];
        m_pointCopiedStickPos = new Point[CORNER_COUNT];

        for (int i = 0; i < CORNER_COUNT; i++) {
            m_pointRealPos[i] = new Point(0, 0);
            m_pointDisplayPos[i] = new Point(0, 0);
            m_pointStickPos[i] = new Point(0, 0);

            m_pointCopiedDisplayPos[i] = new Point(0, 0);
            m_pointCopiedStickPos[i] = new Point(0, 0);
        }

        m_paint = new Paint();
        m_paint.setDither(true);
        m_paint.setFilterBitmap(true);
        m_paint.setAntiAlias(true);


        m_paintMask = new Paint();
        m_paintMask.setColor(MASK_COLOR);
        m_paintMask.setAntiAlias(true);
        m_paintMask.setStyle(Paint.Style.FILL_AND_STROKE);

        // Starts transparent; onDraw and drawCornersOnOffscreenBitmap set the colour before each
        // use.
        m_paintCorner = new Paint(Paint.DITHER_FLAG);
        m_paintCorner.setAntiAlias(true);
        m_paintCorner.setColor(Color.TRANSPARENT);
        m_paintCorner.setStyle(Paint.Style.STROKE);
        m_paintCorner.setStrokeWidth(CORNER_STROKE_SIZE);
        m_paintCorner.setStrokeCap(Paint.Cap.ROUND);

        m_paintLine = new Paint(Paint.DITHER_FLAG);
        m_paintLine.setAntiAlias(true);
        m_paintLine.setColor(LINE_COLOR);
        m_paintLine.setStyle(Paint.Style.STROKE);
        m_paintLine.setStrokeWidth(LINE_STROKE_SIZE);
        m_paintLine.setStrokeCap(Paint.Cap.SQUARE);
        m_paintLine.setPathEffect(DASH_EFFECT);

        m_pathMask = new Path();
        m_pathLine = new Path();

        // Scale applied to the crop in getCropRoiBitmap.
        m_matrixRoi = new Matrix();
        m_matrixRoi.setScale(m_fMagnifierFactor, m_fMagnifierFactor);
    }

    /**
     * Recycles and drops every bitmap the view holds, skipping any already recycled. This includes
     * m_bitmapSrc, so a bitmap passed to initView belongs to the view from then on. The canvases
     * that draw into these bitmaps are left in place, so initView must recreate them before
     * anything draws into them again.
     */
    private void releaseBitmaps() {
        if (m_bitmapSrc != null && !m_bitmapSrc.isRecycled()) {
            m_bitmapSrc.recycle();
            m_bitmapSrc = null;
        }
        if (m_bitmapRoi != null && !m_bitmapRoi.isRecycled()) {
            m_bitmapRoi.recycle();
            m_bitmapRoi = null;
        }
        if (m_bitmapRoiBackground != null && !m_bitmapRoiBackground.isRecycled()) {
            m_bitmapRoiBackground.recycle();
            m_bitmapRoiBackground = null;
        }
        if (m_bitmapOffscreen != null && !m_bitmapOffscreen.isRecycled()) {
            m_bitmapOffscreen.recycle();
            m_bitmapOffscreen = null;
        }
        if (m_bitmapOffscreenCorner != null && !m_bitmapOffscreenCorner.isRecycled()) {
            m_bitmapOffscreenCorner.recycle();
            m_bitmapOffscreenCorner = null;
        }
        System.gc();
    }

    /**
     * Places midpoint handle i halfway along the edge from corner i to corner (i+1) % 4, using
     * integer division; for example, (100,40) and (301,40) give (200,40). It must run after any
     * corner change so the handles follow.
     */
    private void updateStickPos() {
        for (int i = 0; i < CORNER_COUNT; i++) {
            int nextPointIndex = (i + 1) % CORNER_COUNT;
            m_pointStickPos[i].set(Math.abs(m_pointDisplayPos[nextPointIndex].x + m_pointDisplayPos[i].x) / 2, Math.abs(m_pointDisplayPos[nextPointIndex].y + m_pointDisplayPos[i].y) / 2);
        }
    }

    //  0 means they are in a parallel line
    // >0 means they are in a clockwise
    // <0 means they are in a counter clockwise
    int cross(Point arrow1, Point arrow2) {
        // The z part of the 2D cross product; for example, (1,0) and (0,1) give 1.
        return arrow1.x * arrow2.y - arrow1.y * arrow2.x;
    }

    // find line segment AB to do intersection with CD
    Point intersection( Point a, Point b,  Point c,  Point d)
    {
        // With AB = b - a and CD = d - c, the segments meet when s/t along AB and v/u along CD
        // both lie in 0..1. The sign flips make t and u non-negative, so the range test works
        // whichever way the segments turn. t = 0 means parallel, which returns null. Example: a
        // (0,0), b (10,10), c (0,10), d (10,0) give t 200, s 100, u 200, v 100 after flipping, so
        // the segments cross.
        Point ab = new Point(b.x - a.x, b.y - a.y );
        Point ac = new Point(c.x - a.x, c.y - a.y );
        Point cd = new Point(d.x - c.x, d.y - c.y );

        double t = cross( ab, cd );
        double s = cross( ac, cd );
        Point ca = new Point(a.x - c.x, a.y - c.y );
        double u = cross( cd, ab );
        double v = cross( ca, ab );

        if(t < .0) {
            t = -t;
            s = -s;
        }
        if(u < .0) {
            u = -u;
            v = -v;
        }

        if(t == .0) {
            return null;
        }

        if(s >= 0 && s <= t && v >= 0 && v <= u) {
            // onTouchEvent only checks whether the result is null.
            return new Point(a.x + ab.x * (int) (s / t), a.y + ab.y * (int) (s / t));
        }
        return null;
    }

    /**
     * Read by both onTouchEvent and onDraw together with m_bShowMagnifier, so a change takes
     * effect on the next touch or draw.
     */
    public void enableMagnifier(boolean bEnable) {
        m_bEnableMagnifier = bEnable;
    }

    // Encapsulated Getter Methods
    public int getCornerDiameter() {
        return CORNER_DIAMETER;
    }
    /**
     * Half of CORNER_DIAMETER, rounded down, as set in initialize.
     */
    public int getCornerRadius() {
        return CORNER_RADIUS;
    }
    /**
     * Converts the display corners back to full-resolution pixels, undoing setCornersPos up to
     * rounding. It subtracts the CORNER_RADIUS margin, then scales by real size over (scaled size
     * minus CORNER_DIAMETER). Example: real width 3000, scaled width 1040 and diameter 40 give a
     * scale of 3, so display x 520 becomes (520 - 20) * 3 = 1500. It returns new Point objects.
     */
    public Point[] getCornersPos() {
        Point[] pointsRealPos = new Point[CORNER_COUNT];
        float x_scale = (float) m_nSrcRealWidth * 1.0f / (float) (m_nSrcScaledWidth - CORNER_DIAMETER);
        float y_scale = (float) m_nSrcRealHeight * 1.0f / (float) (m_nSrcScaledHeight - CORNER_DIAMETER);

        // convert display positions back to real image coordinates
        for (int i = 0; i < CORNER_COUNT; i++) {
            int x = Math.round((m_pointDisplayPos[i].x - CORNER_RADIUS) * x_scale);
            int y = Math.round((m_pointDisplayPos[i].y - CORNER_RADIUS) * y_scale);

            pointsRealPos[i] = new Point(x, y);
        }

        return pointsRealPos;
    }

    /**
     * Only stops the overlay from being drawn. Corner positions and touch handling are unchanged,
     * and showCorners turns the overlay back on.
     */
    public void hideCorners() {
        m_bShowCorners = false;
        m_paintCorner.setColor(Color.TRANSPARENT);
    }

    /**
     * Takes ownership of bitmap and records width by height as the on-screen image size. It then
     * rebuilds the magnifier bitmaps, their paints and the scaled offscreen copies. onTouchEvent
     * reads m_bitmapOffscreenCorner on every press, so this must run before the view receives
     * touches.
     */
    public void initView(Bitmap bitmap, int width, int height) {
        releaseBitmaps();

        m_bitmapSrc = bitmap;
        m_nSrcImageWidth = width;
        m_nSrcImageHeight = height;

        // Recreate ROI bitmap
        m_bitmapRoi = Bitmap.createBitmap(BOX_WIDTH, BOX_HEIGHT, Bitmap.Config.ARGB_8888);
        m_canvasRoi = new Canvas(m_bitmapRoi);

        // Recreate ROI background bitmap
        m_bitmapRoiBackground = Bitmap.createBitmap(BOX_WIDTH, BOX_HEIGHT, Bitmap.Config.ARGB_8888);
        m_canvasBackground = new Canvas(m_bitmapRoiBackground);
        m_canvasBackground.drawColor(ROI_BACKGROUND_COLOR);

        m_paintRoiMask = new Paint();
        m_paintRoiMask.setStyle(Paint.Style.FILL);
        m_paintRoiMask.setAntiAlias(true);

        m_paintRoiBorder = new Paint();
        m_paintRoiBorder.setColor(ROI_BORDER_COLOR);
        m_paintRoiBorder.setStyle(Paint.Style.STROKE);
        m_paintRoiBorder.setStrokeWidth(ROI_BORDER_SIZE);
        m_paintRoiBorder.setAntiAlias(true);

        // The scaled copy matches the displayed size, so magnifier crops line up with what is on
        // screen.
        m_bitmapOffscreen = Bitmap.createScaledBitmap(m_bitmapSrc, m_nSrcImageWidth, m_nSrcImageHeight, true);
        // new Canvas requires a mutable bitmap, and copy(..., true) provides one.
        m_bitmapOffscreenCorner = Bitmap.createBitmap(m_bitmapOffscreen).copy(Bitmap.Config.ARGB_8888, true);

        m_canvasOffscreenCorner = new Canvas(m_bitmapOffscreenCorner);
    }

    /**
     * Draws in layers: a background colour over whatever ImageView drew, then the source image,
     * then, when corners are shown, the shading mask, the edges, the corner and midpoint handles,
     * and the magnifier on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int X = CORNER_RADIUS;
        final int Y = CORNER_RADIUS;

        // paint background color
        canvas.drawColor(getResources().getColor(R.color.smart_note_background));

        // painter source bitmap
        if(m_bitmapSrc != null) {
            // Centres the image in the measured area. When the scaled size is the image size plus
            // CORNER_DIAMETER, this offset equals CORNER_RADIUS, which matches the
            // display-coordinate margin.
            int xStart = (m_nSrcScaledWidth - m_nSrcImageWidth) / 2;
            int yStart = (m_nSrcScaledHeight - m_nSrcImageHeight) / 2;
            int xEnd = xStart + m_nSrcImageWidth;
            int yEnd = yStart + m_nSrcImageHeight;

            m_rectDstRegion.set(xStart, yStart, xEnd, yEnd);
            canvas.drawBitmap(m_bitmapSrc, null, m_rectDstRegion, m_paint);
        }

        // painter corner and line
        if (m_bShowCorners) {
            // paint the mask outside the selected quadrilateral
            m_pathMask.reset();
            // The path has two contours: the outer rectangle inset by CORNER_RADIUS, and the
            // quadrilateral. With EVEN_ODD fill only the area between them is painted, so the
            // selection itself stays unshaded.
            m_pathMask.moveTo(X, Y);
            m_pathMask.lineTo(m_nSrcScaledWidth - CORNER_RADIUS, Y);
            m_pathMask.lineTo(m_nSrcScaledWidth - CORNER_RADIUS, m_nSrcScaledHeight - CORNER_RADIUS);
            m_pathMask.lineTo(X, m_nSrcScaledHeight - CORNER_RADIUS);
            m_pathMask.close();

            m_pathMask.moveTo(m_pointDisplayPos[0].x, m_pointDisplayPos[0].y);
            m_pathMask.lineTo(m_pointDisplayPos[1].x, m_pointDisplayPos[1].y);
            m_pathMask.lineTo(m_pointDisplayPos[2].x, m_pointDisplayPos[2].y);
            m_pathMask.lineTo(m_pointDisplayPos[3].x, m_pointDisplayPos[3].y);
            m_pathMask.close();
            m_pathMask.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(m_pathMask, m_paintMask);

            // Draw lines between corners
            for (int i = 0; i < CORNER_COUNT; i++) {
                // Edge i joins corner i to corner (i+1) % CORNER_COUNT, so the last edge closes
                // back to corner 0.
                if (m_nLineStyle == 0) {
                    m_pathLine.moveTo(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y);
                    m_pathLine.lineTo(m_pointDisplayPos[(i + 1) % CORNER_COUNT].x, m_pointDisplayPos[(i + 1) % CORNER_COUNT].y);
                    canvas.drawPath(m_pathLine, m_paintLine);
                    m_pathLine.reset();
                } else if (m_nLineStyle == 1) {
                    canvas.drawLine(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y,
                            m_pointDisplayPos[(i + 1) % CORNER_COUNT].x, m_pointDisplayPos[(i + 1) % CORNER_COUNT].y, m_paintLine);
                }
            }

            // Draw corner
            for (int i = 0; i < CORNER_COUNT; i++) {
                // Draw indicator
                // draw the border
                m_paintCorner.setStyle(Paint.Style.STROKE);
                // Corner handles and midpoint handles share one style: a border, then a 1 px
                // shadow outline 2 px further out, then a fill inset by half the border stroke.
                m_paintCorner.setColor(CORNER_BORDER_COLOR);
                if (m_nCornerStyle == 0) {
                    canvas.drawRect(m_pointDisplayPos[i].x - CORNER_RADIUS, m_pointDisplayPos[i].y - CORNER_RADIUS,
                            m_pointDisplayPos[i].x + CORNER_RADIUS, m_pointDisplayPos[i].y + CORNER_RADIUS, m_paintCorner);
                    canvas.drawRect(m_pointStickPos[i].x - CORNER_RADIUS, m_pointStickPos[i].y - CORNER_RADIUS,
                            m_pointStickPos[i].x + CORNER_RADIUS, m_pointStickPos[i].y + CORNER_RADIUS, m_paintCorner);
                } else if (m_nCornerStyle == 1) {
                    canvas.drawCircle(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y, CORNER_RADIUS, m_paintCorner);
                    canvas.drawCircle(m_pointStickPos[i].x, m_pointStickPos[i].y, CORNER_RADIUS, m_paintCorner);
                }

                // draw the shadow stroke
                m_paintCorner.setStrokeWidth(CORNER_STROKE_SHADOW_SIZE);
                m_paintCorner.setColor(CORNER_SHADOW_COLOR);
                if (m_nCornerStyle == 0) {
                    canvas.drawRect(m_pointDisplayPos[i].x - CORNER_RADIUS - 2, m_pointDisplayPos[i].y - CORNER_RADIUS - 2,
                            m_pointDisplayPos[i].x + CORNER_RADIUS + 2, m_pointDisplayPos[i].y + CORNER_RADIUS + 2, m_paintCorner);
                    canvas.drawRect(m_pointStickPos[i].x - CORNER_RADIUS - 2, m_pointStickPos[i].y - CORNER_RADIUS - 2,
                            m_pointStickPos[i].x + CORNER_RADIUS + 2, m_pointStickPos[i].y + CORNER_RADIUS + 2, m_paintCorner);
                } else {
                    canvas.drawCircle(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y, CORNER_RADIUS + 2, m_paintCorner);
                    canvas.drawCircle(m_pointStickPos[i].x, m_pointStickPos[i].y, CORNER_RADIUS + 2, m_paintCorner);
                }

                // draw the fill area
                m_paintCorner.setStrokeWidth(CORNER_STROKE_SIZE);
                // The stroke width was set back to CORNER_STROKE_SIZE just above, so the next
                // handle's border is drawn at full width.
                m_paintCorner.setStyle(Paint.Style.FILL);
                m_paintCorner.setColor(CORNER_FILL_COLOR);
                if (m_nCornerStyle == 0) {
                    canvas.drawRect(m_pointDisplayPos[i].x - CORNER_RADIUS + CORNER_STROKE_SIZE / 2, m_pointDisplayPos[i].y - CORNER_RADIUS + CORNER_STROKE_SIZE / 2,
                            m_pointDisplayPos[i].x + CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_pointDisplayPos[i].y + CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_paintCorner);
                    canvas.drawRect(m_pointStickPos[i].x - CORNER_RADIUS + CORNER_STROKE_SIZE / 2, m_pointStickPos[i].y - CORNER_RADIUS + CORNER_STROKE_SIZE / 2,
                            m_pointStickPos[i].x + CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_pointStickPos[i].y + CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_paintCorner);
                } else if (m_nCornerStyle == 1) {
                    canvas.drawCircle(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y, CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_paintCorner);
                    canvas.drawCircle(m_pointStickPos[i].x, m_pointStickPos[i].y, CORNER_RADIUS - CORNER_STROKE_SIZE / 2, m_paintCorner);
                }
            }

            // Leaves m_paintCorner as STROKE with the border colour for its next user.
            m_paintCorner.setStyle(Paint.Style.STROKE);
            m_paintCorner.setColor(CORNER_BORDER_COLOR);

            // The magnifier sits inside the m_bShowCorners block, so hiding the corners also hides
            // it.
            if (m_bEnableMagnifier &&  m_bShowMagnifier) {
                drawMagnifier(canvas, m_nMagnifierPosType);
            }
        }
    }

    /**
     * Once any drawable is set, the view sizes itself to the scaled size from
     * setupImageSourceSize, whatever the parent's spec. Before that, normal ImageView measuring
     * applies.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() != null) {
            this.setMeasuredDimension(m_nSrcScaledWidth, m_nSrcScaledHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Handles a single pointer using the raw action code, and returns true for every event so the
     * whole gesture stays with this view. A press tries the corners first and tries the midpoint
     * handles only if no corner is within 50 px.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

            int posX = (int) event.getX();
            int posY = (int) event.getY();
            m_nCurrentPosX = posX;
            m_nCurrentPosY = posY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    m_nActiveIndex = getClosestPointIndex(m_pointDisplayPos, posX, posY);
                    if (m_nActiveIndex != -1) {  // touch pressed on corner position
                        // The magnifier is turned on only when the offscreen bitmap is big enough
                        // for a full box crop.
                        if (m_bitmapOffscreenCorner.getWidth() >= BOX_WIDTH
                                && m_bitmapOffscreenCorner.getHeight() >= BOX_HEIGHT) {
                            m_bShowMagnifier = true;
                        } else {
                            m_bShowMagnifier = false;
                        }

                        if (m_bEnableMagnifier && m_bShowMagnifier) {
                            // Preview content needs the handles drawn onto the offscreen copy
                            // before the crop is taken.
                            if (m_nMagnifierContentType == 2) {
                                drawCornersOnOffscreenBitmap();
                            }
                            getCropRoiBitmap(m_bitmapOffscreenCorner, posX, posY);
                        }

                    } else {
                        m_nActiveStickIndex = getClosestPointIndex(m_pointStickPos, posX, posY);
                        if (m_nActiveStickIndex != -1) {  //touch pressed on the stick position
                            // Initial copy point value
                            for (int i = 0; i < CORNER_COUNT; i++) {
                                // Snapshot of the layout at press time, used by stick mode 1 for
                                // every later move event.
                                m_pointCopiedDisplayPos[i].x = m_pointDisplayPos[i].x;
                                m_pointCopiedDisplayPos[i].y = m_pointDisplayPos[i].y;

                                m_pointCopiedStickPos[i].x = m_pointStickPos[i].x;
                                m_pointCopiedStickPos[i].y = m_pointStickPos[i].y;
                            }
                        }
                    }
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (m_nActiveIndex != -1) {   // move corner position
                        // Clipping the X, Y
                        if (posX < CORNER_RADIUS) {
                            posX = CORNER_RADIUS;
                            m_nCurrentPosX = posX;
                        } else if (posX > m_nSrcImageWidth + CORNER_RADIUS) {
                            posX = m_nSrcImageWidth + CORNER_RADIUS;
                            m_nCurrentPosX = posX;
                        }
                        if (posY < CORNER_RADIUS) {
                            posY = CORNER_RADIUS;
                            m_nCurrentPosY = posY;
                        } else if (posY > m_nSrcImageHeight + CORNER_RADIUS) {
                            posY = m_nSrcImageHeight + CORNER_RADIUS;
                            m_nCurrentPosY = posY;
                        }
                        // Only the dragged corner changes here; the midpoint handles are
                        // recomputed from it.
                        m_pointDisplayPos[m_nActiveIndex].set(posX, posY);
                        updateStickPos();

                        if (m_bEnableMagnifier && m_bShowMagnifier) {
                            if (m_nMagnifierContentType == 2) { //preview
                                drawCornersOnOffscreenBitmap();
                            }
                            getCropRoiBitmap(m_bitmapOffscreenCorner, posX, posY);
                        }
                    } else if (m_nActiveStickIndex != -1) {  // move Stick Position
                        // Mode 1 moves both endpoints of edge k (corners k and k+1) by the same
                        // touch offset, each sliding along its neighbouring edge: k+1 along the
                        // line to k+2, and k along the line to k+3. Those neighbouring sides
                        // therefore keep their direction.
                        if (m_nStickMode == 1) {   // sticky to perpendicular line of add point
                            float pointSlop = Util.preventDivideZero((float)m_pointCopiedDisplayPos[m_nActiveStickIndex].x - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x) ;
                            float slopK;
                            slopK = ((float)m_pointCopiedDisplayPos[m_nActiveStickIndex].y - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y) / pointSlop;
                            // A mostly horizontal edge (|slope| <= 1) follows the vertical touch
                            // offset, and each endpoint's x is interpolated on its neighbouring
                            // edge's line. Example: k+1 (300,100), k+2 (360,400) and an offset of
                            // 50 down move k+1 to x = (300 - 360) * 50 / (100 - 400) + 300 = 310,
                            // y = 150.
                            if (slopK <= 1 && slopK >= -1) {
                                int deltaMoveY = posY - m_pointCopiedStickPos[m_nActiveStickIndex].y;
                                float pointZoom = Util.preventDivideZero(m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 2) % CORNER_COUNT].y) ;
                                float pointX = (m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 2) % CORNER_COUNT].x) * (m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y + deltaMoveY - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y) / pointZoom + m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x;
                                if (pointX < CORNER_RADIUS) { // prevent overflow
                                    pointX = CORNER_RADIUS;
                                } else if (pointX > m_nSrcImageWidth + CORNER_RADIUS) {
                                    pointX = m_nSrcImageWidth + CORNER_RADIUS;
                                }
                                m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x = (int) pointX;
                                m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y = m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y + deltaMoveY;

                                pointZoom = Util.preventDivideZero(m_pointCopiedDisplayPos[m_nActiveStickIndex].y - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 3) % CORNER_COUNT].y);
                                pointX = (m_pointCopiedDisplayPos[m_nActiveStickIndex].x - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 3) % CORNER_COUNT].x) * (m_pointCopiedDisplayPos[m_nActiveStickIndex].y + deltaMoveY - m_pointCopiedDisplayPos[m_nActiveStickIndex].y) / pointZoom + m_pointCopiedDisplayPos[m_nActiveStickIndex].x;
                                if (pointX < CORNER_RADIUS) { // prevent overflow
                                    pointX = CORNER_RADIUS;
                                } else if (pointX > m_nSrcImageWidth + CORNER_RADIUS) {
                                    pointX = m_nSrcImageWidth + CORNER_RADIUS;
                                }
                                m_pointDisplayPos[m_nActiveStickIndex].x = (int) pointX;
                                m_pointDisplayPos[m_nActiveStickIndex].y = m_pointCopiedDisplayPos[m_nActiveStickIndex].y + deltaMoveY;

                            } else {
                                // A steep edge follows the horizontal touch offset instead, and
                                // each endpoint's y is interpolated on its neighbouring edge's
                                // line.
                                int deltaMoveX = posX - m_pointCopiedStickPos[m_nActiveStickIndex].x;
                                float nZoom = Util.preventDivideZero(m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 2) % CORNER_COUNT].x) ;
                                float nPointY = (m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 2) % CORNER_COUNT].y)
                                        * (m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x + deltaMoveX - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x) / nZoom
                                        + m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y;
                                m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x = m_pointCopiedDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x + deltaMoveX;
                                m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y = (int) nPointY;

                                nZoom = Util.preventDivideZero(m_pointCopiedDisplayPos[m_nActiveStickIndex].x - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 3) % CORNER_COUNT].x);
                                nPointY = (m_pointCopiedDisplayPos[m_nActiveStickIndex].y - m_pointCopiedDisplayPos[(m_nActiveStickIndex + 3) % CORNER_COUNT].y) * (m_pointCopiedDisplayPos[m_nActiveStickIndex].x + deltaMoveX - m_pointCopiedDisplayPos[m_nActiveStickIndex].x) / nZoom + m_pointCopiedDisplayPos[m_nActiveStickIndex].y;
                                m_pointDisplayPos[m_nActiveStickIndex].x = m_pointCopiedDisplayPos[m_nActiveStickIndex].x + deltaMoveX;
                                m_pointDisplayPos[m_nActiveStickIndex].y = (int) nPointY;

                            }

                            // check overflow
                            checkEdge(m_pointDisplayPos);
                            updateStickPos();
                        } else if (m_nStickMode == 2) {  // sticky to corner point
                            float nZoom = Util.preventDivideZero((float)m_pointDisplayPos[m_nActiveStickIndex].x - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x) ;
                            float nDiv;
                            nDiv = ((float)m_pointDisplayPos[m_nActiveStickIndex].y - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y) / nZoom;
                            float nTouchX = posX;
                            float nTouchY = posY;
                            // For a mostly horizontal edge, the touch y is kept and x is derived
                            // from it. If the edge is exactly horizontal, nTouchX equals the
                            // handle's x, so the edge moves straight up or down.
                            if (nDiv <= 1 && nDiv >= -1) {
                                nZoom = Util.preventDivideZero(m_pointDisplayPos[m_nActiveStickIndex].x - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x);
                                nTouchX = m_pointStickPos[m_nActiveStickIndex].x - (m_pointDisplayPos[m_nActiveStickIndex].y - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y) * ( posY - m_pointStickPos[m_nActiveStickIndex].y) / nZoom;
                            } else {
                                nZoom = Util.preventDivideZero(m_pointDisplayPos[m_nActiveStickIndex].y - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y);
                                nTouchY = m_pointStickPos[m_nActiveStickIndex].y -  (m_pointDisplayPos[m_nActiveStickIndex].x - m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x) * ( posX - m_pointStickPos[m_nActiveStickIndex].x) / nZoom;
                            }

                            // Offset of the projected touch from the handle. Both endpoints
                            // receive it, and updateStickPos then recentres the handle.
                            int nDistanceX = (int)nTouchX - m_pointStickPos[m_nActiveStickIndex].x;
                            int nDistanceY = (int)nTouchY - m_pointStickPos[m_nActiveStickIndex].y;

                            m_pointDisplayPos[m_nActiveStickIndex].x += nDistanceX;
                            m_pointDisplayPos[m_nActiveStickIndex].y += nDistanceY;

                            m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].x += nDistanceX;
                            m_pointDisplayPos[(m_nActiveStickIndex + 1) % CORNER_COUNT].y += nDistanceY;

                            updateStickPos();
                        }
                    }
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A release when nothing was grabbed changes nothing.
                    if (m_nActiveIndex == -1 && m_nActiveStickIndex == -1) {
                        break;
                    }

                    m_nActiveIndex = -1;
                    m_nActiveStickIndex = -1;
                    m_bShowMagnifier = false;

                    // swap the index if the corner paths are crossed
                    Point first = intersection(m_pointDisplayPos[0],m_pointDisplayPos[1], m_pointDisplayPos[2], m_pointDisplayPos[3]);
                    Point second = intersection(m_pointDisplayPos[0],m_pointDisplayPos[3], m_pointDisplayPos[1], m_pointDisplayPos[2]);

                    if (first != null) {
                        Point pTemp = m_pointDisplayPos[1];
                        m_pointDisplayPos[1] = m_pointDisplayPos[2];
                        m_pointDisplayPos[2] = pTemp;
                    } else if (second != null) {
                        Point pTemp = m_pointDisplayPos[1];
                        m_pointDisplayPos[1] = m_pointDisplayPos[0];
                        m_pointDisplayPos[0] = pTemp;
                    }

                    // The swaps move Point references between slots, so the midpoint handles are
                    // rebuilt for the new order.
                    updateStickPos();
                    invalidate();
                    break;
                }
            }
        return true;
    }

    /**
     * Frees the placeholder and every held bitmap, and drops the paints, paths and point arrays.
     * onTouchEvent reads m_pointDisplayPos on every event, and onDraw uses the paths while corners
     * are shown, so the view must not receive touches or corner draws after this.
     */
    public void release() {
        Log.v(TAG, "Release Smart view start");
        if (m_bitmapFake != null) {
            m_bitmapFake.recycle();
            m_bitmapFake = null;
        }

        releaseBitmaps();

        m_nSrcScaledWidth = -1;
        m_nSrcScaledHeight = -1;

        m_canvasBackground = null;
        m_canvasRoi = null;
        m_canvasOffscreenCorner = null;

        m_pointRealPos = null;
        m_pointDisplayPos = null;
        m_pointStickPos = null;
        m_pointCopiedDisplayPos = null;
        m_pointCopiedStickPos = null;

        m_paintCorner = null;
        m_paintLine = null;
        m_pathMask = null;
        m_pathLine = null;
        m_matrixRoi = null;

        m_paint = null;
        m_paintMask = null;
        m_paintRoiMask = null;
        m_paintRoiBorder = null;
        Log.v(TAG, "Release Smart view end");
    }

    /**
     * Takes corners in full-resolution pixels, at least CORNER_COUNT of them in cyclic order. It
     * maps each one by (scaled size minus CORNER_DIAMETER) over real size, then adds the
     * CORNER_RADIUS margin. Example: real 3000, scaled 1040 and diameter 40 turn real x 1500 into
     * 1500 / 3 + 20 = 520. setupImageSourceSize must be called first; the initial -1 sizes would
     * give negative scales.
     */
    public void setCornersPos(Point[] pointsRealPos) {
        for (int i = 0; i < CORNER_COUNT; i++) {
            m_pointRealPos[i].set(pointsRealPos[i].x, pointsRealPos[i].y);
        }

        float x_scale = (float)(m_nSrcScaledWidth - CORNER_DIAMETER) * 1.0f / (float)m_nSrcRealWidth;
        float y_scale = (float)(m_nSrcScaledHeight - CORNER_DIAMETER) * 1.0f / (float)m_nSrcRealHeight;

        for (int i = 0; i < CORNER_COUNT; i++) {
            int x = Math.round(m_pointRealPos[i].x * x_scale + CORNER_RADIUS);
            int y = Math.round(m_pointRealPos[i].y * y_scale + CORNER_RADIUS);

            m_pointDisplayPos[i].set(x, y);
        }

        updateStickPos();
    }

    /**
     * Ignores bm and gives ImageView the 1x1 placeholder instead. That makes getDrawable non-null,
     * so onMeasure switches to the scaled size. The real image comes from initView and is drawn by
     * onDraw. Corners stay hidden until showCorners is called.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(m_bitmapFake);
        hideCorners();
    }

    /**
     * Unlike setImageBitmap, this passes the given drawable on to ImageView, but it hides the
     * overlay in the same way.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        hideCorners();
    }

    /**
     * 1 draws a '+' over the crop; 2 crops from the offscreen copy with the handles drawn in. The
     * value is read on each touch and each draw.
     */
    public void setMagnifierContentType(int magnifierContentType) {
        m_nMagnifierContentType = magnifierContentType;
    }

    /**
     * getCropRoiBitmap works out its centring margins from m_fMagnifierFactor on every call, so
     * updating the field and the matrix together keeps the two consistent.
     */
    public void setMagnifierScaleFactor(float magnifierFactor) {
        m_fMagnifierFactor = magnifierFactor;
        m_matrixRoi.setScale(m_fMagnifierFactor, m_fMagnifierFactor);
    }

    /**
     * 1 places the box up and to the left of the touch; 2 places it at the top-left or bottom-left
     * of the image. drawMagnifier reads the value on each draw.
     */
    public void setMagnifierType(int magnifierPosType) {
        m_nMagnifierPosType = magnifierPosType;
    }

    /**
     * Stores the full-resolution size and the view size. Only a change to the scaled size triggers
     * requestLayout, because that is the only size onMeasure reports.
     */
    public void setupImageSourceSize(int nSrcRealWidth, int nSrcRealHeight, int nSrcScaledWidth, int nSrcScaledHeight) {
        boolean isDirtyWidth = (m_nSrcScaledWidth != nSrcScaledWidth);
        boolean isDirtyHeight = (m_nSrcScaledHeight != nSrcScaledHeight);
        m_nSrcRealWidth = nSrcRealWidth;
        m_nSrcRealHeight = nSrcRealHeight;
        m_nSrcScaledWidth = nSrcScaledWidth;
        m_nSrcScaledHeight = nSrcScaledHeight;
        if (isDirtyWidth || isDirtyHeight) {
            requestLayout();
        }
    }

    /**
     * Takes effect on the next onDraw; no invalidate is issued here.
     */
    public void showCorners() {
        m_bShowCorners = true;
    }
}
