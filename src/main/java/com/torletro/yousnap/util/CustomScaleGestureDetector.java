/*
 * Tracks a two-finger pinch and reports how far the distance between the first two pointers has
 * moved since the pinch began. A move with two or more pointers starts the gesture with
 * onScaleBegin, and later moves call onScale. The first pointer lifting, or a cancel, calls
 * onScaleEnd. Listeners read the change through getDistance.
 */
package com.torletro.yousnap.util;

import android.content.Context;
import android.view.MotionEvent;

public class CustomScaleGestureDetector {
    /**
     * A convenience base; onTouchEvent ignores these return values and always returns true.
     */
    public static class CustomSimpleOnScaleGestureListener implements OnScaleGestureListener {
        public boolean onScale(CustomScaleGestureDetector detector) {
            return false;
        }

        public boolean onScaleBegin(CustomScaleGestureDetector detector) {
            return true;
        }

        public void onScaleEnd(CustomScaleGestureDetector detector) {
        }
    }

    public static interface OnScaleGestureListener {
        boolean onScale(CustomScaleGestureDetector detector);

        boolean onScaleBegin(CustomScaleGestureDetector detector);

        void onScaleEnd(CustomScaleGestureDetector detector);
    }

    private float m_fDistance = 0f;
    private float m_fStartDistance = 0f;
    private final Context m_Context;
    private final OnScaleGestureListener m_Listener;
    private boolean m_bInProgress;

    public CustomScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        m_Context = context;
        m_Listener = listener;
    }

    /**
     * Zero during onScaleBegin and after onScaleEnd, and positive when the fingers spread.
     * Starting at 200 px and moving to 260 gives 60.
     */
    public float getDistance() {
        return m_fDistance;
    }

    public boolean onTouchEvent(MotionEvent e) {
        boolean bHandled = true;

        final int action = e.getActionMasked();

        switch (action) {
            // Any pointer lifting ends the gesture even if two remain; the next move then starts
            // again with a new baseline.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_bInProgress) {
                    m_bInProgress = false;
                    m_fDistance = 0f;
                    m_Listener.onScaleEnd(this);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    // Only pointer indices 0 and 1 are measured.
                    float distance = (float) Math.sqrt((e.getX(0) - e.getX(1)) * (e
                            .getX(0) - e.getX(1)) + (e.getY(0) - e.getY(1)) * (e
                            .getY(0) - e.getY(1)));
                    if (m_bInProgress) {
                        m_fDistance = distance - m_fStartDistance;
                        m_Listener.onScale(this);
                    } else {
                        // The first event only stores the baseline, so onScale is not called for
                        // it.
                        m_fStartDistance = distance;
                        m_Listener.onScaleBegin(this);
                        m_bInProgress = true;
                    }
                }
                break;
            default:
                break;
        }

        return bHandled;
    }
}
