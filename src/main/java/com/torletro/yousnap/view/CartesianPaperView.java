/*
 * Draws a faint grid of evenly spaced light grey lines, a configurable number of vertical and
 * horizontal ones, across the view. The counts are read from layout attributes in the constructor
 * and fix the size of the point arrays; onLayout fills the arrays with positions whenever the size
 * changes, and onDraw only strokes lines at the cached positions.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torletro.yousnap.R;

public class CartesianPaperView extends View {

    private float[] xPoints;
    private float[] yPoints;
    private int xLineCount = 2;
    private int yLineCount = 2;

    //
    // Static
    //
    private static final Paint greyLine;

    static {
        // Shared by every instance; a stroke width of 0 draws hairlines one pixel wide whatever
        // the canvas scale.
        greyLine = new Paint();
        greyLine.setAntiAlias(true);
        greyLine.setColor(Color.rgb(0xF0, 0xF0, 0xF0));
        greyLine.setStyle(Paint.Style.STROKE);
        greyLine.setStrokeWidth(0);
    }

    //
    // Constructors
    //
    public CartesianPaperView(Context context) {
        this(context, null);
    }

    public CartesianPaperView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartesianPaperView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CartesianPaperView);
        // Indexes 0 and 1 of the styleable hold the vertical and horizontal line counts, and both
        // default to 2 when unset.
        xLineCount = typedArray.getInteger(0, 2);
        yLineCount = typedArray.getInteger(1, 2);
        typedArray.recycle();

        init();
    }

    //
    // Private
    //
    private void evaluatePoints(float[] cachePoint, int length, int lineCount) {
        for (int i = 0; i < cachePoint.length; ++i) {
            // Spreads lineCount lines inside length without touching either edge, rounding to
            // whole pixels: for a length of 300 and two lines the positions are 100 and 200.
            cachePoint[i] = Math.round((1.0f * (i + 1) * length) / (lineCount + 1));
        }
    }

    private void init() {
        xPoints = new float[xLineCount];
        yPoints = new float[yLineCount];
    }

    //
    // Override
    //
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Vertical lines.
        for (float pX : xPoints) {
            canvas.drawLine(pX, 0f, pX, h, greyLine);
        }

        // Horizontal lines.
        for (float pY : yPoints) {
            canvas.drawLine(0f, pY, w, pY, greyLine);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Positions are only recomputed on a size or position change; until the first layout the
        // arrays hold zeros.
        if (changed) {
            final int w = right - left;
            final int h = bottom - top;
            evaluatePoints(xPoints, w, xLineCount);
            evaluatePoints(yPoints, h, yLineCount);
        }
    }
}
