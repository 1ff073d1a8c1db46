package com.torletro.yousnap.kernel.camera;

/**
 * Smooth zoom changed callback.
 */
public interface CameraSmoothZoomChangedCallback {
	/**
	 * Called on camera after zoom changed.
	 * @param zoomLevel Current zoom level.
	 * @param stopped Smooth zoom is stopped or not.
	 */
	public void onSmoothZoomChangedCallback(int zoomLevel, boolean stopped);
}
