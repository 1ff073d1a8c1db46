package com.torletro.yousnap.kernel.camera;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.torletro.yousnap.util.CameraUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera Manager
 * User should use this class manage the camera.
 */
public class CameraManager extends CameraHandler {
	private static final String TAG = "CameraManager";
	
	/**
	 * Created when the class loads, which reads the camera info and starts the handler thread.
	 */
	private static CameraManager sCameraManager = new CameraManager();
	public static final int MIN_WIDTH = 1280;
	public static final int MIN_HEIGHT = 720;
	
	private CameraManager() {
	}
	
	/**
	 * Singleton instance getting method
	 * @return camera manager instance
	 */
	public static CameraManager instance() {
		return sCameraManager;
	}
	
	/**
	 * Stops waiting for the previous initiated focusing thread to complete and return to normal state.
	 */
	public void cancelAutoFocus() {
		// Every close/send/block method must not be called from the camera handler thread itself,
		// because block would wait for a message that thread can never reach.
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(CANCEL_AUTO_FOCUS);
		m_Signal.block();
	}
	
	/**
	 * Clearing current focus areas.
	 */
	public void clearFocusArea() {
		// This and the other parameter setters change only the cached m_Parameters; the camera
		// sees them only after setParameters().
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			// Focus areas need API 14; on older releases nothing is changed.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				m_Parameters.setFocusAreas(null);
			}
		}
	}

	/**
	 * Enabling/Disabling the system-enforced shutter sound.
	 * @param bShuttle Enable or disable
	 */
	public void enableShutterSound(boolean bShuttle) {
		m_Signal.close();
		m_CameraHandler.obtainMessage(SET_SHUTTER_SOUND, bShuttle).sendToTarget();
		m_Signal.block();
	}
	
	/**
	 * Getting the maximum zoom level in current parameters.
	 * @return the maximum zoom level.
	 */
	public int getMaxZoom() {
		// Returns 0 until getParameters() has been called or after release.
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return 0;
		} else {
			return m_Parameters.getMaxZoom();
		}
	}
	
	/**
	 * Getting current camera's parameters.
	 * @return current camera's parameters
	 */
	public Camera.Parameters getParameters() {
		// m_Parameters is replaced with the camera's current values, so cached edits not yet sent
		// with setParameters() are lost.
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(GET_PARAMETERS);
		m_Signal.block();
		
		return m_Parameters;
	}
	
	/**
	 * Getting the picture's size according to parameters of the camera.
	 * @return the picture's size according to parameters of the camera
	 */
	public Camera.Size getPictureSize() {
		if (m_Parameters == null) {
			Log.e(TAG, "Camera's parameter is null.");
			return null;
		} else {
			return m_Parameters.getPictureSize();
		}
	}
	
	/**
	 * Getting the preview size from camera's parameters.
	 */
	public Camera.Size getPreviewSize() {
		if (m_Parameters == null) {
			Log.e(TAG, "Camera's parameter is null.");
			return null;
		} else {
			return m_Parameters.getPreviewSize();
		}
	}

	/**
	 * @return a List of flash modes supported, or null if flashlight is not supported.
	 */
	public List<String> getSupportedFlashModes() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return null;
		} else {
			// Flash support is judged by whether getFlashMode() returns non-null.
			if (!isFlashlightSupported()) {
				Log.w(TAG, "This camera doesn't support flashlight feature.");
				return null;
			} else {
				return m_Parameters.getSupportedFlashModes();
			}
		}
	}
	
	/**
	 *@return a List of focus modes supported.
	 */	
	public List<String> getSupportedFocusMode() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return null;
		} else {
			return m_Parameters.getSupportedFocusModes();
		}
	}
	
	/**
	 * @return the picture sizes according to supported resolution list by camera.
	 * The smallest picture size is {@value #MIN_WIDTH} * 
	 * {@value #MIN_HEIGHT}. The list is sorted according to list's size.
	 */
	public ArrayList<Point> getSupportedPictureSizes() {
		// Returns an empty list, never null, when parameters are not loaded.
		ArrayList<Point> sizeList = new ArrayList<Point>();

		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			List<Camera.Size> list = m_Parameters.getSupportedPictureSizes();
			for(Camera.Size size:list){
				if (CameraUtil.isValidResolution(size.width, size.height)) {
					// Both sides must reach the minimum: 1920x1080 and 1280x960 are kept, 1024x768
					// and 720x1280 are dropped.
					if (size.width >= MIN_WIDTH && size.height >= MIN_HEIGHT){
						sizeList.add(new Point(size.width, size.height));
					}
				}
			}
			CameraUtil.sortResolutionList(sizeList);
		}
		return sizeList;
	}
	
	/**
	 * @return the preview sizes according to supported resolution list by camera.
	 * The list is sorted according to list's size.
	 */
	public ArrayList<Point> getSupportedPreviewSizes() {
		ArrayList<Point> sizeList = new ArrayList<Point>();

		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			List<Camera.Size> list = m_Parameters.getSupportedPreviewSizes();
			for(Camera.Size size:list){
				if (CameraUtil.isValidResolution(size.width, size.height)) {	
					sizeList.add(new Point(size.width, size.height));
				}
			}
			CameraUtil.sortResolutionList(sizeList);
		}
		return sizeList;
	}
	
	/**
	 * @return whether to support auto focus.
	 */
	public boolean isAutoFocusSupported() {
		// A null focus mode list counts as not supported.
		List<String> list = getSupportedFocusMode();
		if (list != null) {
			return list.contains(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		return false;
	}
	
	/**
	 * @return whether to support flashlight.
	 */
	public boolean isFlashlightSupported() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		} else {
			return m_Parameters.getFlashMode() != null;
		}
	}
	
	/**
	 * @return whether to support focus areas.
	 */
	public @TargetApi(14) boolean isFocusAreaSupported() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				return (m_Parameters.getMaxNumFocusAreas() > 0);
			}
			else {
				return false;
			}
		}
	}

	/**
	 * @return whether to support focus.
	 */
	public boolean isFocusSupported() {
		// True if either auto focus mode or focus areas are available.
		return isAutoFocusSupported() || isFocusAreaSupported();
	}

	/**
	 * @return whether to support metering area function.
	 */
	public @TargetApi(14) boolean isMeteringAreaSupported() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				return (m_Parameters.getMaxNumMeteringAreas() > 0);
			}
			else {
				return false;
			}
		}
	}
	
	
	/**
	 * @return whether smooth zoom is supported.
	 */
	public boolean isSmoothZoomSupported() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		} else {
			return m_Parameters.isSmoothZoomSupported();
		}
	}
	
	/**
	 * @return whether to support zoom function.
	 */
	public boolean isZoomSupported() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		} else {
			return m_Parameters.isZoomSupported();
		}
	}
	
	/**
	 * Releasing the resources held by this Camera instance.
	 * This is necessary to update the camera resource to use by 
	 * other applications.
	 */
	public void release(){
		// After this, every handler message is a no-op until openCamera() succeeds again.
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(RELEASE);
		m_Signal.block();
	}
	
	/**
	 * @param cameraErrorCallback Camera error callback instance. 
	 * To unset the callback, set this parameter to null.
	 */
	public void setCameraErrorCallback(CameraErrorCallback cameraErrorCallback) {
		// Read by the error callback on the thread that delivers camera errors.
		m_CameraErrorCallback = cameraErrorCallback;
	}
	
	/**
	 * Setting the orientation of picture for display
	 * @param orientation  The Surface rotation
	 */
	public void setDisplayOrientation(int orientation){
		m_Signal.close();
		// orientation goes in arg1 and is expected to be a Surface.ROTATION_* value.
		m_CameraHandler.obtainMessage(SET_DISPLAY_ORIENTATION, orientation, 0).sendToTarget();
		m_Signal.block();
	}

	/**
	 * Setting the flash mode to the camera's parameters
	 */
	public void setFlashMode(String value) {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			m_Parameters.setFlashMode(value);
		}
	}

	/**
	 * @param autoFocusCallback the {@link Camera.AutoFocusCallback} to notify when the autofocus completes.
	 */
	public void setFocus(Camera.AutoFocusCallback autoFocusCallback) {
		m_Signal.close();
		m_CameraHandler.obtainMessage(SET_FOCUS_CALLBACK, autoFocusCallback).sendToTarget();
		m_Signal.block();
	}
		
	/**
	 * Modify the focus area for focusing. 
	 * See {@link Camera.Parameters#setFocusAreas(List)}.
	 * @param rect  a hot area for focusing  
	 * @param weight  the weight of the focus area
	 */
	@TargetApi(14)
	public void setFocusArea(Rect rect, int weight) {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				Camera.Area area = new Camera.Area(rect, weight);
				List<Camera.Area> list = new ArrayList<Camera.Area>();
				list.add(area);
				m_Parameters.setFocusAreas(list);
			}
		}
	}

	/**
	 * @param mode {@link Camera.Parameters#FOCUS_MODE_AUTO}, 
	 * {@link Camera.Parameters#FOCUS_MODE_FIXED}, 
	 * {@link Camera.Parameters#FOCUS_MODE_INFINITY}  
	 */
	public void setFocusMode(String mode){
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			m_Parameters.setFocusMode(mode);
		}
	}

	/**
	 * Setting metering area for manual metering.
	 * @param rect Rectangle of the manual metering area
	 */
	@TargetApi(14)
	public void setMeteringAreas(Rect rect) {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
		    if (android.os.Build.VERSION.SDK_INT >= 14) {
				// define weight to max
				Camera.Area area = new Camera.Area(rect, 1000);
				List<Camera.Area> list = new ArrayList<Camera.Area>();
				list.add(area);
				m_Parameters.setMeteringAreas(list);
		    }
		}
	}

	/** 
	 * Set camera parameters to camera.
	 * Please remember to call {@link #getParameters()} to obtain camera's parameters before this step.
	 * And only after that you can setup camera parameters by set camera parameters.
	 */
	public void setParameters() {
		m_Signal.close();
		// Sends the cached object itself; edits made after getParameters() take effect only here.
		m_CameraHandler.obtainMessage(SET_PARAMETERS, m_Parameters).sendToTarget();
		m_Signal.block();
	}

	/**
	 * Setting the picture size to the camera's parameters
	 */
	public void setPictureSize(int width, int height) {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			m_Parameters.setPictureSize(width, height);
		}
	}
	
	/**
	 * Registering a callback to be invoked for every preview frame.
	 * @param previewCallback  The callback to register.
	 */
	public void setPreviewCallback(Camera.PreviewCallback previewCallback){
		m_Signal.close();
		m_CameraHandler.obtainMessage(SET_PREVIEW_CALLBACK, previewCallback).sendToTarget();
		m_Signal.block();
	}
	
	/**
	 * Setting Preview display.
	 * @param surfaceHolder the SurfaceHolder to which a picture with be sent.
	 */
	public void setPreviewDisplay(SurfaceHolder surfaceHolder){
		m_Signal.close();
		m_CameraHandler.obtainMessage(SET_PREVIEW_DISPLAY, surfaceHolder).sendToTarget();
		m_Signal.block();
	}	
	
	/**
	 * Setting Preview size with camera's parameters.
	 */
	public void setPreviewSize(int width, int height){
		if (m_Parameters == null) {
			Log.e(TAG, "Camera's parameter is null.");
		} else {
			m_Parameters.setPreviewSize(width, height);
		}
	}
	
	/**
	 * Setting the picture rotation to camera's parameters:
	 * 270 degrees for the front camera, 90 degrees otherwise.
	 */
	public void setRotation() {
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			// If no front camera exists, the front id is -1 and cannot match an open camera's id,
			// so 90 is used.
			if (m_nCurrentCameraIdx == m_nFrontCameraId) {
				m_Parameters.setRotation(270);
			} else {
				m_Parameters.setRotation(90);
			}
		}
	}
	
	/**
	 * Setting the specified zoom value to the camera's parameters.
	 * @param zoomValue The zoom value.
	 */
	public void setZoom(int zoomValue){
		if (m_Parameters == null) {
			Log.e(TAG, "Parameter is null");
		} else {
			m_Parameters.setZoom(zoomValue);
		}
	}
	
	/**
	 * @param cameraSmoothZoomChangedCallback Smooth zoom changed callback instance
	 */
	public void setZoomChangeListener(CameraSmoothZoomChangedCallback cameraSmoothZoomChangedCallback) {
		m_Signal.close();
		m_CameraHandler.obtainMessage(SET_ZOOM_CHANGED_LISTENER, cameraSmoothZoomChangedCallback).sendToTarget();
		m_Signal.block();
	}
	
	/**
	 * Starting camera's preview, also to restart the preview after {@link #stopPreview()}.
	 */
	public void startPreview(){
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(START_PREVIEW);
		m_Signal.block();
	}
	
	/**
	 * Start smooth zoom to zoom level.
	 * @param value The target zoom value
	 */
	public void startSmoothZoom(int value) {
		m_Signal.close();
		// The int is boxed to Integer here and unboxed by the handler.
		m_CameraHandler.obtainMessage(START_SMOOTH_ZOOM, value).sendToTarget();
		m_Signal.block();
	}
	
	/**
	 * Stopping camera's preview. 
	 */
	public void stopPreview(){
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(STOP_PREVIEW);
		m_Signal.block();
	}
	
	/**
	 * Stop smooth zoom.
	 */
	public void stopSmoothZoom() {
		m_Signal.close();
		m_CameraHandler.sendEmptyMessage(STOP_SMOOTH_ZOOM);
		m_Signal.block();
	}
	
	/**
	 * Taking a picture on the camera handler thread and waiting until the call returns.
	 */
	public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, 
			final Camera.PictureCallback postview, final Camera.PictureCallback jpeg){
		m_Signal.close();
		// Posted as a Runnable rather than a message, but it still opens the signal whether or not
		// a camera is open or the call throws.
		m_CameraHandler.post(new Runnable() {
			public void run() {
				if(m_Camera != null) {
					try{
						m_Camera.takePicture(shutter, raw, postview, jpeg);
					}catch(Exception e){
						Log.e(TAG, "native_takePicture error occurred.");
					}
				}
				m_Signal.open();
			}
		});
		// This waits only until takePicture returns; the shutter and picture callbacks arrive
		// later.
		m_Signal.block();
	}
}
