/*
 * Places one string at a touch point and draws it as filled text in a custom font. startPoint sets
 * the anchor and updateText sets the string, while updatePoint and endPoint do nothing. The anchor
 * acts as the top of the text: draw moves the baseline down by the text size, which is twice
 * getSize(). Hit testing treats the text as length times getSize() wide and getSize() tall.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;

import java.io.Serializable;

public class FingerPaintText extends FingerPaintObject implements Serializable {

    private final static int INTERNAL_VERSION_ID = 0x00000000;

    private static final long serialVersionUID = 0x00000000L;

    /**
     * Multiplier from getSize() to the drawn text size.
     */
    public static final float SCALE_SIZE = 2.f;

    private String mText = null;
    private float[] mStartPoint = new float[2];

    FingerPaintText() {
        super();
        for (int i = 0; i < 2; i++) {
            mStartPoint[i] = 0;
        }
    }

    FingerPaintText(FingerPaintText o) {
        super();
        // The String is shared, and the anchor is copied by value.
        mText = o.mText;
        for (int i = 0; i < 2; i++) {
            mStartPoint[i] = o.mStartPoint[i];
        }
    }

    @Override
    public boolean contains(float x, float y) {

        // Box estimate: "abc" at size 12 is taken as 36 wide and 12 tall from the anchor.
        float[][] rectangle = {
                {mStartPoint[0], mStartPoint[1]},
                {mStartPoint[0] + mText.length() * getSize(), mStartPoint[1]},
                {mStartPoint[0], mStartPoint[1] + getSize()},
                {mStartPoint[0] + mText.length() * getSize(), mStartPoint[1] + getSize()}
        };

        RectF lineArea = new RectF();
        float[] point0, point1;

        for (int i = 0; i < 4; i++) {
            point0 = rectangle[i];
            point1 = rectangle[(i + 1) % 4];
            lineArea.setEmpty();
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

        // A null or empty string draws nothing.
        if (mText == null || mText.isEmpty())
            return;

        // drawText's y is the baseline, so adding the text size (24 for size 12) puts the glyph
        // tops near the anchor's y.
        float text_size = getSize() * SCALE_SIZE;

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setTypeface(getCustomFont());
        mPaint.setTextSize(text_size);
        mPaint.setColor(getColor());
        in_canvas.drawText(mText, mStartPoint[0], mStartPoint[1] + text_size, mPaint);

        mPaint = null;
    }

    /**
     * Looked up on every draw; if App returns no typeface for the name in R.string.custom_font,
     * SERIF is used.
     */
    private Typeface getCustomFont() {

        Context app_context = App.getContext();
        String custom_font = app_context.getResources().getString(R.string.custom_font);
        Typeface custom_typeface = App.getCustomFontTypeface(app_context, custom_font);
        if (custom_typeface == null)
            custom_typeface = Typeface.SERIF;

        return custom_typeface;
    }

    @Override
    public void endPoint(float x, float y) {
        // no action
    }

    @Override
    public void startPoint(float x, float y) {
        mStartPoint[0] = x;
        mStartPoint[1] = y;
    }

    @Override
    public void updatePoint(float x, float y) {
        // no action
    }

    @Override
    public void updateText(String text) {
        mText = text;
    }
}
