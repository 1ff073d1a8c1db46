/*
 * Runs the Camera calls on one dedicated handler thread and makes each request synchronous for the
 * caller. A caller closes m_Signal, posts a message coded by one of the constants below, and
 * blocks; ServiceHandler runs the matching Camera call and opens the signal whether the camera is
 * missing, the call succeeds or a RuntimeException is logged. Results such as fetched parameters
 * return through shared fields read after the block ends.
 */
package com.torletro.yousnap.kernel.camera;

import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * To execute calls on the Camera in a background thread.
 */
public class CameraHandler extends CameraBase {
	private static final String TAG = "CameraHandler";
	
	/**
	 * The caller's block() returns only once handleMessage opens it again.
	 */
	protected ConditionVariable           m_Signal = new ConditionVariable();
	protected Handler                     m_CameraHandler;
	/**
	 * Distinct codes for msg.what; a code matching no case still opens the signal.
	 */
	protected static final int            RELEASE = 1;
	protected static final int            SET_DISPLAY_ORIENTATION = 2;
	protected static final int            SET_PREVIEW_DISPLAY = 3;
	protected static final int            START_PREVIEW = 4;
	protected static final int            STOP_PREVIEW = 5;
	protected static final int            SET_PARAMETERS = 6;
	protected static final int            GET_PARAMETERS = 7;
	protected static final int            SET_PREVIEW_CALLBACK = 8;
	protected static final int            SET_FOCUS_CALLBACK = 9;
	protected static final int            CANCEL_AUTO_FOCUS = 10;
	protected static final int            START_SMOOTH_ZOOM = 11;
	protected static final int            STOP_SMOOTH_ZOOM = 12;
	protected static final int            SET_ZOOM_CHANGED_LISTENER = 13;
	protected static final int            SET_SHUTTER_SOUND = 14;
	
	/**
	 * Filled by GET_PARAMETERS and cleared by RELEASE; callers edit it and send it back with
	 * SET_PARAMETERS.
	 */
	protected Camera.Parameters           m_Parameters;
	protected Camera.OnZoomChangeListener m_OnZoomChangeListener = new CameraOnZoomChangeListener();
	protected CameraSmoothZoomChangedCallback  m_CameraSmoothZoomChangedCallback = null;

	/**
	 * A private class for smooth zoom change listener.
	 */
	private class CameraOnZoomChangeListener implements Camera.OnZoomChangeListener {
		public void onZoomChange(int zoomLevel, boolean stopped,
				Camera camera) {
			if (m_CameraSmoothZoomChangedCallback != null) {
				m_CameraSmoothZoomChangedCallback.onSmoothZoomChangedCallback(zoomLevel, stopped);
			}
		}
	}

	/**
	 * A private handler executing Camera APIs on the handler thread.
	 */
	private class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}
		
		public void handleMessage(Message msg) {
			if (m_Camera == null) {
				m_Signal.open(); // Because camera mSignal will be closed when call camera Api
				return;
			}
			try {
				switch (msg.what) {
				// Detaches the error listener before release so no error reaches the callback
				// afterwards, and nulls m_Camera so later messages take the null-camera branch.
				case RELEASE: {
					m_nCurrentCameraIdx = -1;
					m_Camera.setErrorCallback(null);
					m_Camera.stopPreview();
					m_Parameters = null;
					m_Camera.release();
					m_Camera = null;
					break;
				}
				case START_SMOOTH_ZOOM:
					// msg.obj must be an Integer here and a Boolean for SET_SHUTTER_SOUND; a wrong
					// type throws ClassCastException, which the outer catch logs.
					m_Camera.startSmoothZoom((Integer)msg.obj);
					break;
				case STOP_SMOOTH_ZOOM:
					m_Camera.stopSmoothZoom();
					break;
				case GET_PARAMETERS:
					m_Parameters = m_Camera.getParameters();
					break;
				case SET_PARAMETERS:
					m_Camera.setParameters((Camera.Parameters)msg.obj);
					break;
				case SET_DISPLAY_ORIENTATION:
					int degrees = 0;
					
					switch (msg.arg1){
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}
					
					Camera.CameraInfo info = m_CameraInfo[m_nCurrentCameraIdx];
					int result = 0;
					// Example: front camera with orientation 270 at ROTATION_90 gives
					// (270+90)%360=0, then 0; back camera with orientation 90 at ROTATION_0 gives
					// (90-0+360)%360=90. An unknown rotation counts as 0.
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						result = (info.orientation + degrees) % 360;
						result = (360 - result) % 360;  // compensate the mirror
					} else {  // back-facing
						result = (info.orientation - degrees + 360) % 360;
					}
					m_Camera.setDisplayOrientation(result);
					break;
				case SET_PREVIEW_DISPLAY:
					// setPreviewDisplay throws a checked IOException, so it is caught here.
					try{
						SurfaceHolder sh = (SurfaceHolder)msg.obj;
						m_Camera.setPreviewDisplay(sh);
					}catch(Exception e){
						Log.e(TAG, "Camera setPreviewDisplay failed.");
					}
					break;
				case START_PREVIEW:
					m_Camera.startPreview();
					break;
				case STOP_PREVIEW:
					m_Camera.stopPreview();
					break;
				case SET_PREVIEW_CALLBACK:
					m_Camera.setPreviewCallback((Camera.PreviewCallback)msg.obj);
					break;
				case SET_FOCUS_CALLBACK:
					m_Camera.autoFocus((Camera.AutoFocusCallback)msg.obj);
					break;
				case CANCEL_AUTO_FOCUS:
					m_Camera.cancelAutoFocus();
					break;
				case SET_ZOOM_CHANGED_LISTENER:
					m_CameraSmoothZoomChangedCallback = (CameraSmoothZoomChangedCallback)msg.obj;
					// The inner listener is registered only while a callback is set; null
					// unregisters it.
					if (m_CameraSmoothZoomChangedCallback == null) {
						m_Camera.setZoomChangeListener(null);
					} else {
						m_Camera.setZoomChangeListener(m_OnZoomChangeListener);
					}
					break;
				case SET_SHUTTER_SOUND:
					m_Camera.enableShutterSound((Boolean)msg.obj);
					break;					
				}
			} catch(RuntimeException e) {
				Log.e(TAG, "Error occurred in Camera Handler: " + e.getMessage());
			}
			m_Signal.open();
		}
	}
	
	/**
	 * CameraHandler Constructor
	 */
	public CameraHandler() {
		// getLooper waits until the thread's looper exists, so the handler is ready when the
		// constructor returns.
		HandlerThread thread = new HandlerThread("Camera Handler Thread");
		thread.start();
		
		m_CameraHandler = new ServiceHandler(thread.getLooper());
	}
}
