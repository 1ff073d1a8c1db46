/*
 * Draws a filled arrow between two touch points: startPoint pins both ends to the same spot, and
 * updatePoint and endPoint then move only the tip. The outline is built along the x axis in local
 * coordinates, then rotated and moved onto the canvas; its thickness comes from the base size and
 * its colour from getColor.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;

public class FingerPaintArrow extends FingerPaintObject implements Serializable {
	private static final long serialVersionUID = 0L;
	private static final int INTERNAL_VERSION_ID = 0;
	private static final String TAG = "FingerPaintArrow";
	private float mStartPoint[] = new float[2];
	private float mEndPoint[] = new float[2];

	FingerPaintArrow() {
		mStartPoint[0] = 0;
		mStartPoint[1] = 0;
		mEndPoint[0] = 0;
		mEndPoint[1] = 0;
	}

	@Override
	public void draw(Canvas canvas, float zoomX, float zoomY) {
		float numDeltaX = mEndPoint[0] - mStartPoint[0];
		float numDeltaY = mEndPoint[1] - mStartPoint[1];
		float numLength = (float)Math.sqrt(numDeltaX * numDeltaX + numDeltaY * numDeltaY);

		float numSize = mSize;
		// The head is twice the shaft thickness, so with the default size 12 the shaft half-width
		// is 6 and the head half-width is 12.
		float numArrowWidth = mSize * 2;
		// The shaft takes 90% of the length and the head the rest.
		float numArrowBodyRatio = 0.90f;
		// arrow outline along the x axis, then rotated and moved to the start point
		float path[] = {
			0, numSize / 2,
			numLength * numArrowBodyRatio, numSize / 2,
			numLength * numArrowBodyRatio, numArrowWidth / 2,
			numLength, 0,
			numLength * numArrowBodyRatio, -numArrowWidth / 2,
			numLength * numArrowBodyRatio, -numSize / 2,
			0, -numSize / 2,
		};

		Matrix matrix = new Matrix();
		matrix.reset();
		// For start (0,0) and end (30,40), length is 50, so sin 0.8 and cos 0.6; rotation comes
		// before translation so the offset is not itself rotated.
		matrix.setSinCos(numDeltaY / numLength, numDeltaX / numLength);
		matrix.postTranslate(mStartPoint[0], mStartPoint[1]);

		matrix.mapPoints(path);

		Path pathDrawer = new Path();
		pathDrawer.moveTo(path[0], path[1]);
		// Indices 2 through 12 join vertices 1 to 6 of the seven-vertex outline.
		for (int i = 2; i <= 12; i += 2) {
			pathDrawer.lineTo(path[i], path[i+1]);
		}
		pathDrawer.lineTo(path[0], path[1]);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(getColor());
		paint.setStrokeWidth(1);
		canvas.drawPath(pathDrawer, paint);
	}

	@Override
	public void endPoint(float x, float y) {
		mEndPoint[0] = x;
		mEndPoint[1] = y;
	}

	/**
	 * Setting the end here too gives a fresh arrow zero length until updatePoint moves the tip.
	 */
	@Override
	public void startPoint(float x,float y) {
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
