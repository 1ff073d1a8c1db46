/*
 * Receives asynchronous camera errors passed on by CameraBase's error listener.
 */
package com.torletro.yousnap.kernel.camera;

import android.hardware.Camera;

/**
 * Camera error callback
 */
public interface CameraErrorCallback {
	public void onCameraErrorCallback(int error, Camera camera);
}
