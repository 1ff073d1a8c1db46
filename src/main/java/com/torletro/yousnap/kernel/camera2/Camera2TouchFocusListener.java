/*
 * Turns a press on the preview into a focus request followed by a delayed focus reset. Each
 * ACTION_DOWN forwards the event to the registered ITapDispatcher and restarts one timer, so only
 * the last press's reset fires. The delay is 3000 ms once focus support is set and 500 ms
 * otherwise, and destroy cancels any pending reset.
 */
package com.torletro.yousnap.kernel.camera2;

import android.os.Handler;
import android.view.MotionEvent;

public class Camera2TouchFocusListener implements PreviewTouchListener {
  private final Handler handler = new Handler();
  private Runnable mFocusResetRunnable = new Runnable() {
    @Override
    public void run() {
      handler.removeCallbacks(mFocusResetRunnable);
      if (mTouchListener != null) {
        mTouchListener.onResetFocus();
      }
    }
  };
  private ITapDispatcher mTouchListener;
  private boolean isSupportFocus = false;

  public void destroy() {
    handler.removeCallbacks(mFocusResetRunnable);
  }


  @Override
  public boolean onSingleTap(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (mTouchListener != null) {
        mTouchListener.onTriggerFocus(event);
      }
      // Removing before posting keeps a single pending reset, so rapid taps push it back instead
      // of stacking several resets.
      handler.removeCallbacks(mFocusResetRunnable);
      handler.postDelayed(mFocusResetRunnable, isSupportFocus ? 3000 : 500);
    }
    return true;
  }

  public void setSupportFocus(boolean isSupportFocus) {
    this.isSupportFocus = isSupportFocus;
  }

  public void setTouchCallback(ITapDispatcher listener) {
    this.mTouchListener = listener;
  }

  public interface ITapDispatcher {
    public void onTriggerFocus(MotionEvent event);

    public void onResetFocus();
  }
}
