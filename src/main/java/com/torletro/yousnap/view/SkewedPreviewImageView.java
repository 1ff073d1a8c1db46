/*
 * Draws a source bitmap centred on a background colour and overlays a dashed four-sided outline
 * through four corner points, converting those corners between source-image pixels and view
 * pixels. Callers first give the real and scaled sizes through setupImageSourceSize, then the
 * bitmap through initView, then corners through setCornersPos; getCornersPos maps the on-screen
 * corners back. The mapping shrinks the scaled size by one corner diameter and shifts by one
 * corner radius, so a corner at the image edge sits a radius inside the view. setImageBitmap
 * installs a 1x1 placeholder so getDrawable is non-null and onMeasure reports the scaled size,
 * while onDraw paints the real bitmap itself.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.Util;

public class SkewedPreviewImageView extends AppCompatImageView {

    final String TAG = "SmartNoteImageView";

    /**
     * Starting value only; initialize replaces it with one thirtieth of a screen edge, e.g. an
     * edge of 1920 gives a diameter of 64 and a radius of 32.
     */
    int CORNER_DIAMETER = 36;
    int CORNER_RADIUS = CORNER_DIAMETER / 2;
    final int LINE_COLOR = getResources().getColor(R.color.smart_note_line);
    final float LINE_STROKE_SIZE = 6.0f;
    final PathEffect DASH_EFFECT = new DashPathEffect(new float[]{15, 25, 15, 25}, 1);

    private Bitmap     m_bitmapSrc;

    /**
     * 1x1 placeholder handed to the superclass instead of any bitmap given to setImageBitmap, so
     * the base view never draws or measures the real image.
     */
    private Bitmap     m_bitmapFake;

    private Point[]    m_pointRealPos;
    private Point[]    m_pointDisplayPos;
    private Paint      m_paintLine;
    private Path       m_pathLine;
    private Paint      m_paint;

    /**
     * Source image size in its own pixels; corner coordinates from setCornersPos and getCornersPos
     * are in this space.
     */
    private int m_nSrcRealWidth;
    private int m_nSrcRealHeight;

    /**
     * Size the view measures itself to, and the space the display corners live in; -1 until
     * setupImageSourceSize runs.
     */
    private int m_nSrcScaledWidth;
    private int m_nSrcScaledHeight;

    /**
     * Size the bitmap is drawn at, centred inside the scaled area.
     */
    private int m_nSrcImageWidth;
    private int m_nSrcImageHeight;
    private Rect m_rectDstRegion = new Rect(0, 0, 0, 0);

    public SkewedPreviewImageView(Context context) {
        this(context, null);
    }

    public SkewedPreviewImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkewedPreviewImageView(Context context, @Nullable AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        m_bitmapFake = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        initialize();
    }

    private void initialize() {
        int[] displaySize = Util.getScreenSize(getContext());
        int sizeOfEdge;
        // Portrait uses the second entry of the screen size and other orientations use the first.
        if (Util.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            sizeOfEdge = displaySize[1];
        } else {
            sizeOfEdge = displaySize[0];
        }
        CORNER_DIAMETER = sizeOfEdge / 30;
        CORNER_RADIUS = CORNER_DIAMETER / 2;

        m_bitmapSrc = null;
        m_nSrcRealWidth = -1;
        m_nSrcRealHeight = -1;
        m_nSrcScaledWidth = -1;
        m_nSrcScaledHeight = -1;

        m_pointRealPos = new Point[4];
        m_pointDisplayPos = new Point[4];

        for (int i = 0; i < 4; i++)
        {
            m_pointRealPos[i] = new Point(0, 0);
            m_pointDisplayPos[i] = new Point(0, 0);
        }

        m_paint = new Paint();
        m_paint.setDither(true);
        m_paint.setFilterBitmap(true);
        m_paint.setAntiAlias(true);

        m_paintLine = new Paint(Paint.DITHER_FLAG);
        m_paintLine.setAntiAlias(true);
        m_paintLine.setColor(LINE_COLOR);
        m_paintLine.setStyle(Paint.Style.STROKE);
        m_paintLine.setStrokeWidth(LINE_STROKE_SIZE);
        m_paintLine.setStrokeCap(Paint.Cap.SQUARE);
        m_paintLine.setPathEffect(DASH_EFFECT);

        m_pathLine = new Path();
    }

    private void releaseBitmaps() {
        // The source bitmap is recycled only if it is still live, then a collection is requested.
        if (m_bitmapSrc != null && !m_bitmapSrc.isRecycled()) {
            m_bitmapSrc.recycle();
            m_bitmapSrc = null;
        }
        System.gc();
    }

    /**
     * Needs setupImageSourceSize first, since the scale uses the real and scaled sizes, and at
     * least four points in perimeter order.
     */
    public void setCornersPos(Point[] arrayPoint) {
        for (int i = 0; i < 4; i++) {
            m_pointRealPos[i].set(arrayPoint[i].x, arrayPoint[i].y);
        }

        // Example: real width 1000, scaled width 536, diameter 36 gives 500 / 1000 = 0.5, so x 0
        // maps to 18 and x 1000 maps to 518.
        float fScaleW = (float) (m_nSrcScaledWidth - CORNER_DIAMETER) / (float) m_nSrcRealWidth;
        float fScaleH = (float) (m_nSrcScaledHeight - CORNER_DIAMETER) / (float) m_nSrcRealHeight;

        for (int i = 0; i < 4; i++) {
            int nPosX = Math.round(m_pointRealPos[i].x * fScaleW + CORNER_RADIUS);
            int nPosY = Math.round(m_pointRealPos[i].y * fScaleH + CORNER_RADIUS);
            m_pointDisplayPos[i].set(nPosX, nPosY);
        }
    }

    public Point[] getCornersPos() {
        Point[] arrayPoint = new Point[4];
        // Inverse of setCornersPos: with the numbers above, display x 518 gives (518 - 18) * 2 =
        // 1000; rounding can move a point by a pixel on a round trip.
        float fScaleW = (float) m_nSrcRealWidth / (float) (m_nSrcScaledWidth - CORNER_DIAMETER);
        float fScaleH = (float) m_nSrcRealHeight / (float) (m_nSrcScaledHeight - CORNER_DIAMETER);

        for (int i = 0; i < 4; i++) {
            int nPosX = Math.round((m_pointDisplayPos[i].x - CORNER_RADIUS) * fScaleW);
            int nPosY = Math.round((m_pointDisplayPos[i].y - CORNER_RADIUS) * fScaleH);
            arrayPoint[i] = new Point(nPosX, nPosY);
        }
        return arrayPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.smart_note_background));

        if (m_bitmapSrc != null) {
            // Centres the bitmap; e.g. scaled width 536 and image width 400 give left 68 and right
            // 468.
            int left = (m_nSrcScaledWidth - m_nSrcImageWidth) / 2;
            int top = (m_nSrcScaledHeight - m_nSrcImageHeight) / 2;
            int right = left + m_nSrcImageWidth;
            int bottom = top + m_nSrcImageHeight;
            m_rectDstRegion.set(left, top, right, bottom);
            canvas.drawBitmap(m_bitmapSrc, null, m_rectDstRegion, m_paint);
        }

        // Dashed outline connecting the four corners
        for (int i = 0; i < 4; i++) {
            // Each edge is its own path, reset after drawing, so the dash pattern restarts at
            // every corner; index (i + 1) % 4 closes the shape from corner 3 back to corner 0.
            m_pathLine.moveTo(m_pointDisplayPos[i].x, m_pointDisplayPos[i].y);
            m_pathLine.lineTo(m_pointDisplayPos[(i + 1) % 4].x, m_pointDisplayPos[(i + 1) % 4].y);
            canvas.drawPath(m_pathLine, m_paintLine);
            m_pathLine.reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A drawable exists once setImageBitmap has installed the placeholder; the measure specs
        // are then ignored in favour of the scaled size.
        if (getDrawable() != null)
            setMeasuredDimension(m_nSrcScaledWidth, m_nSrcScaledHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The previously held source bitmap is recycled before the new one is stored, so callers must
     * not keep drawing the old one after this call.
     */
    public void initView(Bitmap originalBitmap, int nImageWidth, int nImageHeight) {
        releaseBitmaps();
        m_bitmapSrc = originalBitmap;
        m_nSrcImageWidth = nImageWidth;
        m_nSrcImageHeight = nImageHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(m_bitmapFake);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    /**
     * Clears the point arrays, paints and path, so the view must not be drawn or given corners
     * after this call.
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
        m_pointRealPos = null;
        m_pointDisplayPos = null;
        m_paintLine = null;
        m_pathLine = null;
        m_paint = null;

        Log.v(TAG, "Release Smart view end");
    }

    /**
     * Setup the source image size that can be used to calculate the appropriate scaling ratio.
     * @param nRealWidth The original size of source image.
     * @param nRealHeight The original size of source image.
     * @param nScaledWidth The scaled size of source image.
     * @param nScaledHeight The scaled size of source image.
     */
    public void setupImageSourceSize(int nRealWidth, int nRealHeight,
                                     int nScaledWidth, int nScaledHeight) {
        // Layout is requested only when the scaled size changes, because onMeasure reports only
        // that size; a change to the real size alone affects just the corner mapping.
        boolean bWidthChange = m_nSrcScaledWidth != nScaledWidth;
        boolean bHeightChange = m_nSrcScaledHeight != nScaledHeight;

        m_nSrcRealWidth = nRealWidth;
        m_nSrcRealHeight = nRealHeight;
        m_nSrcScaledWidth = nScaledWidth;
        m_nSrcScaledHeight = nScaledHeight;

        if(bWidthChange || bHeightChange) requestLayout();
    }
}
