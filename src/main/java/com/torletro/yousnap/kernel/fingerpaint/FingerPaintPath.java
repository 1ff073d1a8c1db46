/*
 * A freehand stroke that stores each touch as an {x, y} pair and draws a smoothed curve through
 * them. startPoint, updatePoint and endPoint grow a live Path as the finger moves, using quadratic
 * segments that end at the midpoint between successive touches. Only the point list is serialized.
 * The transient Path is rebuilt from the points by reconstructPath when draw finds it null. Type 2
 * draws wider and half-transparent, and hit testing uses padded boxes around consecutive point
 * pairs.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

public class FingerPaintPath extends FingerPaintObject implements Serializable {

    private final static int INTERNAL_VERSION_ID = 0x00000000;

    private static final long serialVersionUID = 0x00000000L;

    /**
     * Transient, so it is null after deserialization or copying, which makes draw rebuild it from
     * mPointList.
     */
    private transient Path mPath = null;

    private ArrayList<float[]> mPointList = null;

    /**
     * Last touch point; it becomes the control point of the next quadTo, and endPoint extends the
     * path to it.
     */
    private transient float mX = 0, mY = 0;

    public FingerPaintPath(int in_type, int in_size, int in_color) {
        super();
        mPointList = new ArrayList<float[]>(0);

        setType(in_type);
        setSize(in_size);
        setColor(in_color);
    }

    public FingerPaintPath(FingerPaintPath o) {
        super();
        // ArrayList.clone is shallow: the copy gets its own list but shares the float[] entries,
        // which are never modified after addPoint creates them.
        mPointList = (ArrayList<float[]>) o.mPointList.clone();

        setType(o.mType);
        setSize(o.mSize);
        setColor(o.mColor);
    }

    public FingerPaintPath() {
        super();
        mPointList = new ArrayList<float[]>(0);
        // reset gives type 1, size 12 and the first palette color, and empties the points.
        reset();
    }

    private void addPoint(float x, float y) {
        float[] ary = {x, y};
        mPointList.add(ary);
    }

    // rebuilds the smoothed path from the stored points, e.g. after deserialization
    private void reconstructPath() {

        if (mPointList == null)
            return;

        if (mPath != null) {
            mPath.reset();
            mPath = null;
        }

        float[] point = null;
        // Locals shadow the fields so rebuilding does not disturb the live stroke's last point.
        float mX = 0, mY = 0;

        mPath = new Path();

        for (int i = 0; i < mPointList.size(); i++) {

            point = mPointList.get(i);

            if (i == 0)
                mPath.moveTo(point[0], point[1]);
            else
                mPath.quadTo(mX, mY, (point[0] + mX) / 2, (point[1] + mY) / 2);

            mX = point[0];
            mY = point[1];
        }

        // Quadratic segments stop at midpoints, so this final line reaches the last touched point,
        // here (10,10).
        mPath.lineTo(mX, mY);
        point = null;
    }

    private void resetPath() {

        if (mPointList != null)
            mPointList.clear();

        if (mPath != null)
            mPath.reset();
    }

    @Override
    public boolean contains(float x, float y) {

        if (mPointList == null)
            return false;

        float[] point0, point1;
        int size = mPointList.size();
        RectF lineArea = new RectF();

        // With fewer than two points the loop never runs, so a single tap can never be hit.
        for (int i = 0; i < size - 1; i++) {
            point0 = mPointList.get(i);
            point1 = mPointList.get(i + 1);
            lineArea.setEmpty();
            // Each segment's bounding box is padded by the raw size; points (0,0) and (10,0) with
            // size 12 give (-12,-12,22,12).
            lineArea.set(Math.min(point0[0], point1[0]) - mSize,
                    Math.min(point0[1], point1[1]) - mSize,
                    Math.max(point0[0], point1[0]) + mSize,
                    Math.max(point0[1], point1[1]) + mSize);
            // The query point is truncated to int before the test.
            if (lineArea.contains((int) x, (int) y))
                return true;
        }

        return false;
    }

    @Override
    public void draw(Canvas in_canvas, float in_fZoomScale, float in_fZoomY) {

        if (mPath == null)
            reconstructPath();

        if (mPath == null)
            return;

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(getColor());
        mPaint.setStrokeWidth(getSize());

        in_canvas.drawPath(mPath, mPaint);

        mPaint = null;
    }

    @Override
    public void endPoint(float x, float y) {

        // The arguments are ignored; the path is finished at the last recorded point, and nothing
        // is added to the list.
        if (mPath != null)
            mPath.lineTo(mX, mY);
    }

    @Override
    public int getColor() {
        // Keeps only the top alpha bit, so an opaque color (alpha 0xFF) is drawn at alpha 0x80.
        return (mType == 2) ? (mColor & 0x80FFFFFF) : mColor;
    }

    @Override
    public float getSize() {
        // Type 2 strokes are 10 wider, e.g. 12 becomes 22.
        return (mType == 2) ? mSize + 10 : mSize;
    }

    @Override
    public void reset() {
        mType = 1;
        mSize = 0x0000000C;
        mColor = FingerPaintObject.PAINT_COLOR[0];
        resetPath();
    }

    @Override
    public void startPoint(float x, float y) {
        addPoint(x, y);

        if (mPath == null)
            mPath = new Path();

        // The path is restarted at this touch even when it already held segments.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(super.toString());
        sb.append("_path = ");
        sb.append(mPointList == null ? 0 : mPointList.size());
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void updatePoint(float x, float y) {
        addPoint(x, y);
        if (mPath != null) {
            // The point is recorded even when no live path exists, so a later rebuild still
            // includes it.
            mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
            mX = x;
            mY = y;
        }
    }
}
