/*
 * Enumerates the device cameras once at construction, caching each camera's info and one
 * back-facing and one front-facing id, then opens a chosen camera on request. The open camera, its
 * id and the cached info are protected state that subclasses use. Each asynchronous error is
 * logged by an inner listener and passed to whatever CameraErrorCallback is stored at that moment.
 */
package com.torletro.yousnap.kernel.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Defining the base of camera. 
 */
public class CameraBase {
	private static final String TAG = "CameraBase";
	
	protected int                         m_nBackCameraId = -1;
	protected int                         m_nFrontCameraId = -1;
	/**
	 * Stays -1 until openCamera succeeds; the handler's RELEASE resets it to -1.
	 */
	protected int                         m_nCurrentCameraIdx = -1;
	protected Camera                      m_Camera = null;
	protected CameraErrorCallback         m_CameraErrorCallback = null;
	
	private ErrorCallback                 m_ErrorCallback = new ErrorCallback();
	
	protected final int                   m_nNumberOfCameras;
	protected final Camera.CameraInfo []  m_CameraInfo;

	public int getBackCameraId() {
		return m_nBackCameraId;
	}

	public int getCurrentCameraId() {
		return m_nCurrentCameraIdx;
	}

	public int getFrontCameraId() {
		return m_nFrontCameraId;
	}
	
	public int getNumberOfCameras() {
		return m_nNumberOfCameras;
	}
	
	/**
	 * CameraBase Constructor 
	 */
	public CameraBase() {
		m_nNumberOfCameras = Camera.getNumberOfCameras();
		m_CameraInfo = new Camera.CameraInfo[m_nNumberOfCameras];
		
		for (int i = 0; i < m_nNumberOfCameras; i++) {
			m_CameraInfo[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, m_CameraInfo[i]);
		}
		
		// If two cameras share a facing, the later index overwrites the earlier; a facing that is
		// absent leaves its id at -1.
		for (int i = 0; i < m_nNumberOfCameras; i++) {
			if (m_CameraInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				m_nBackCameraId = i;
			} else if (m_CameraInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				m_nFrontCameraId = i;
			} 
		}
		Log.v(TAG, "NumberOfCameras: " + m_nNumberOfCameras);
		Log.v(TAG, "Back Camera Id: " + m_nBackCameraId);
		Log.v(TAG, "Front Camera Id: " + m_nFrontCameraId);
	}
	
	/**
	 * Try to open camera with assigned camera Id
	 * @param cameraId  The Id of camera, which is for {@link Camera#getCameraInfo}
	 * @return true if open camera successfully; otherwise, false
	 */
	public boolean openCamera(int cameraId) {
		boolean bRet = false;
		
		try{
			m_Camera = Camera.open(cameraId);
			m_Camera.setErrorCallback(m_ErrorCallback);
			// Set only after open and listener registration succeed, so on failure the previous id
			// stays and false is returned.
			m_nCurrentCameraIdx = cameraId;
			
			bRet = true;
		} catch (Exception e) {
			Log.e(TAG, "Open camera failed, eMsg: " + e.getMessage());
		}
		return bRet;
	}
	
	/**
	 * This class is used to receive asynchronous errors from the camera.
	 */
	public class ErrorCallback implements Camera.ErrorCallback {
		private static final String TAG = "CameraErrorCallback";
		public void onError(int error, Camera camera) {
			Log.e(TAG, "Got camera error callback. error=" + error);
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				Log.e(TAG, "Media server died.");
			}
			// Read at error time, so a callback set after opening still gets errors; when null,
			// errors are only logged.
			if (m_CameraErrorCallback != null) {
				m_CameraErrorCallback.onCameraErrorCallback(error, camera);
			}
		}
	}

}
