/*
 * A ViewPager that passes the touch stream to its paging logic only in some states of the current
 * TouchImageView page. handleMotionEvent keeps the first pointer position from ACTION_DOWN and, on
 * MOVE and UP, returns the offset from it, otherwise null. Intercept and touch handling use the
 * same rules: the pager gets the event when the image allows pager scrolling, when the image is at
 * its right side and the drag goes left, at its left side and the drag goes right, or for a null
 * offset while the image is at either side. ACTION_UP always reaches the superclass, and an
 * optional GestureDetector sees every intercepted event.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torletro.yousnap.view.tiv.TouchImageView;

public class TouchViewPager extends ViewPager {
    /**
     * Must be set by the owner; while it is null, neither handler passes anything on and both
     * return false.
     */
    public TouchImageView mCurrentView;
    private static final String TAG = "TouchViewPager";
    /**
     * First pointer position at the last ACTION_DOWN; offsets are measured from here for the whole
     * gesture, not from the previous move.
     */
    PointF last;
    GestureDetector detector;

    public TouchViewPager(Context context) {
        super(context);
    }

    public TouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    private float[] handleMotionEvent(MotionEvent event)
    {
        float[] f = null;
        // Masking drops the pointer index bits; other actions, including secondary pointer down or
        // up, return null.
        switch (event.getAction()&MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                last = new PointF(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            // Example: down at x 300 and a move to x 260 give an x offset of -40, a leftward drag.
            case MotionEvent.ACTION_MOVE:
                PointF curr = new PointF(event.getX(0), event.getY(0));
                f = new float[2];
                f[0] = curr.x - last.x;
                f[1] = curr.y - last.y;
                break;
        }
        return f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (detector != null)
            detector.onTouchEvent(event);
        // ACTION_UP is always forwarded so the pager can end a drag even when this method then
        // returns false.
        if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(event);
        }

        if (mCurrentView != null) {
            float f[] = handleMotionEvent(event);
            boolean l = false;
            if (mCurrentView.pagerCanScroll())
            {
                // Pointer index errors from the superclass are logged and the event is not
                // intercepted.
                try {
                    l = super.onInterceptTouchEvent(event);
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "IllegalArgmentException: pointerIndex out of range");
                }
            }
            else if (f != null && mCurrentView.onRightSide && f[0] < 0)
            {
                // Image at its right side and the finger moving left: the pager may take the
                // gesture to move to the next page.
                l = super.onInterceptTouchEvent(event);
            }
            else if (f != null && mCurrentView.onLeftSide && f[0] > 0)
            {
                l = super.onInterceptTouchEvent(event);
            }
            else if (f == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide))
            {
                // A null offset covers ACTION_DOWN, so the pager sees the gesture start whenever
                // the image is at either side.
                l = super.onInterceptTouchEvent(event);
            }
            return l;

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(event);
        }

        if (mCurrentView != null) {
            float f[] = handleMotionEvent(event);
            boolean l = false;
            if (mCurrentView.pagerCanScroll())
            {
                l = super.onTouchEvent(event);
            }
            else if (f != null && mCurrentView.onRightSide && f[0] < 0)
            {
                l = super.onTouchEvent(event);
            }
            else if (f != null && mCurrentView.onLeftSide && f[0] > 0)
            {
                l = super.onTouchEvent(event);
            }
            else if (f == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide))
            {
                l = super.onTouchEvent(event);
            }
            return l;
        }
        return false;
    }

    /**
     * A null listener leaves any existing detector in place.
     */
    public void setOnSingleTapListener(GestureDetector.SimpleOnGestureListener listener)
    {
        if (listener != null)
            detector = new GestureDetector(getContext(), listener);
    }
}
