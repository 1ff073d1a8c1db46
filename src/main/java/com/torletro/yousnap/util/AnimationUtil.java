/*
 * Rotates a view to a target angle by the shorter way round. On Honeycomb and later it drives
 * View.animate() to an absolute rotation; on older releases it plays a RotateAnimation that stays
 * at its end angle.
 */
package com.torletro.yousnap.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class AnimationUtil {
	private static final String TAG = "AnimationUtil";
	private static final int DEFAULT_DURATION = 250;
	
	private AnimationUtil() {}
	
	private static RotateAnimation createRotateAnimation(int fromDeg, int toDeg, int duration) {
		// A negative duration, such as the -1 passed by the three-argument startRotation, means
		// 250 ms.
		if (duration < 0) duration = DEFAULT_DURATION;
		
		RotateAnimation ra = new RotateAnimation(fromDeg, toDeg, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(duration);
		ra.setFillAfter(true);
		
		return ra;
	}
	
	/**
	 * If the angles are more than 180 apart, the larger one is lowered by 360: (10, 350) becomes
	 * (10, -10), a 20-degree turn back instead of 340 forward. A target that comes out as -360 is
	 * written as 0.
	 */
	private static int[] handleDegree(int curDeg, int toDeg) {
		int[] degArray = {curDeg, toDeg};
		
		boolean outOfBound = Math.abs(curDeg - toDeg) > 180;
		if (outOfBound) {
			if (degArray[0] > toDeg) {
				degArray[0] = degArray[0] - 360;
			} else {
				degArray[1] = degArray[1] - 360;
				if (degArray[1] == -360) degArray[1] = 0;
			}
		}
		
		return degArray;
	}
	
	public static void startRotation(View view, int fromDeg, int toDeg) {
		startRotation(view, fromDeg, toDeg, -1);
	}
	
	public static void startRotation(View view, int fromDeg, int toDeg, int duration) {
		if (view != null) {
			if (Util.hasHoneycomb()) {
				// The start is fixed at 0 and fromDeg is ignored. A toDeg of 270 becomes -90, the
				// same facing reached the short way.
				int[] degArray = handleDegree(0, toDeg);
				int durationValue = (duration < 0) ? DEFAULT_DURATION : duration; 
				int rotationValue = degArray[1] - degArray[0];
				startRotationInternal(view, rotationValue, durationValue);
			} else {
				int[] degArray = handleDegree(fromDeg, toDeg);
				view.startAnimation(createRotateAnimation(degArray[0], degArray[1], duration));
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void startRotationInternal(View view, int degree, int duration) {
		view.animate().rotation(degree).setDuration(duration).start();
	}
}
