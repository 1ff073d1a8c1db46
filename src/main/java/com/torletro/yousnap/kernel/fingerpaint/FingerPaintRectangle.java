/*
 * A rectangle outline defined by two corners. startPoint puts both corners at the touch, and
 * updatePoint and endPoint move only the second corner. draw orders the corners with min/max, so a
 * drag in any direction gives a valid RectF, and it thickens the stroke when zoomed in. contains
 * reports a hit only near one of the four edges, not inside the rectangle.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.Serializable;

public class FingerPaintRectangle extends FingerPaintObject implements Serializable {

    private final static int INTERNAL_VERSION_ID = 0x00000000;

    private static final long serialVersionUID = 0x00000000L;

    private float[] mStartPoint = new float[2];
    private float[] mEndPoint = new float[2];

    FingerPaintRectangle() {
        super();
        for (int i = 0; i < 2; i++) {
            mStartPoint[i] = 0;
            mEndPoint[i] = 0;
        }
    }

    /**
     * Copies only the two corners.
     */
    FingerPaintRectangle(FingerPaintRectangle o) {
        super();
        for (int i = 0; i < 2; i++) {
            mStartPoint[i] = o.mStartPoint[i];
            mEndPoint[i] = o.mEndPoint[i];
        }
    }

    @Override
    public boolean contains(float x, float y) {

        // The corners are listed in order around the rectangle, so each index i and (i+1)%4 form
        // one edge.
        float[][] rectangle = {
                {mStartPoint[0], mStartPoint[1]},
                {mEndPoint[0], mStartPoint[1]},
                {mEndPoint[0], mEndPoint[1]},
                {mStartPoint[0], mEndPoint[1]}
        };

        RectF lineArea = new RectF();
        float[] point0, point1;

        for (int i = 0; i < 4; i++) {
            point0 = rectangle[i];
            point1 = rectangle[(i + 1) % 4];
            lineArea.setEmpty();
            // Each edge box is padded by the raw size. For a 100x100 rectangle at the origin with
            // size 12, the top edge covers (-12,-12,112,12), so the centre (50,50) is not a hit.
            lineArea.set(Math.min(point0[0], point1[0]) - mSize,
                    Math.min(point0[1], point1[1]) - mSize,
                    Math.max(point0[0], point1[0]) + mSize,
                    Math.max(point0[1], point1[1]) + mSize);
            if (lineArea.contains((int) x, (int) y))
                return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas in_canvas, float in_fZoomScale, float in_fZoomY) {

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(getColor());

        // When zoomed in, the width grows by the zoom beyond 1; zoom 3 with size 12 gives width
        // 14.
        if (in_fZoomScale > 1f)
            mPaint.setStrokeWidth(getSize() + in_fZoomScale - 1f);
        else
            mPaint.setStrokeWidth(getSize());

        RectF newRect = new RectF();
        newRect.left = Math.min(mStartPoint[0], mEndPoint[0]);
        newRect.right = Math.max(mStartPoint[0], mEndPoint[0]);
        newRect.top = Math.min(mStartPoint[1], mEndPoint[1]);
        newRect.bottom = Math.max(mStartPoint[1], mEndPoint[1]);
        in_canvas.drawRect(newRect, mPaint);

        mPaint = null;
    }

    @Override
    public void endPoint(float x, float y) {
        mEndPoint[0] = x;
        mEndPoint[1] = y;
    }

    @Override
    public void startPoint(float x, float y) {
        mStartPoint[0] = x;
        mStartPoint[1] = y;
        mEndPoint[0] = x;
        mEndPoint[1] = y;
    }

    @Override
    public void updatePoint(float x, float y) {
        mEndPoint[0] = x;
        mEndPoint[1] = y;
    }
}
