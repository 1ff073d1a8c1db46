/*
 * Contract for handing a tap's MotionEvent to a listener, which returns a boolean result.
 */
package com.torletro.yousnap.kernel.camera2;

import android.view.MotionEvent;

public interface PreviewTouchListener {
  public boolean onSingleTap(MotionEvent event);

}
