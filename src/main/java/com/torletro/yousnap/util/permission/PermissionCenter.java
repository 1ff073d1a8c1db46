/*
 * Static helpers that ask Android for the camera and external-storage write permissions, singly or
 * together, from either an Activity or a support Fragment, and that check whether those
 * permissions are already held. Each request overload without a code delegates to the one with a
 * code and passes a default constant, so the answer reaches the caller's
 * onRequestPermissionsResult tagged with that code. Activity requests go through ActivityCompat
 * and fragment requests through the fragment itself, so the result is delivered to whichever of
 * the two made the call. A further helper builds an intent that restarts the app's task at a given
 * activity.
 */
package com.torletro.yousnap.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;

/** For permission API compatibility.
 *
 */
public final class PermissionCenter {

    /**
     * Private so the class is only used through its static members.
     */
    private PermissionCenter() {
    }

    /**
     * Default request codes; a result handler compares the returned code against these to tell
     * which permission set it asked for.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 201;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 202;
    public static final int REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION = 203;

    private static final String[] CAMERA = {
            Manifest.permission.CAMERA
    };

    private static final String[] WRITE_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Built from the single-permission arrays, so one combined request asks for both, and the
     * grant results come back in this order: camera at index 0, storage at index 1.
     */
    private static final String[] CAMERA__WRITE_STORAGE = {
            CAMERA[0],
            WRITE_EXTERNAL_STORAGE[0]
    };


    public static void request_Camera_Permissions(@NonNull Activity activity) {
        request_Camera_Permissions(activity, REQUEST_CAMERA_PERMISSION);
    }

    public static void request_Camera_Permissions(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                CAMERA,
                requestCode
        );
    }

    public static void request_Camera_Permissions(@NonNull Fragment fragment) {
        request_Camera_Permissions(fragment, REQUEST_CAMERA_PERMISSION);
    }

    public static void request_Camera_Permissions(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(CAMERA, requestCode);
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Activity activity) {
        request_Camera_WriteStorage_Permissions(activity, REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                CAMERA__WRITE_STORAGE,
                requestCode
        );
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Fragment fragment) {
        request_Camera_WriteStorage_Permissions(fragment, REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(CAMERA__WRITE_STORAGE, requestCode);
    }


    public static void request_WriteStorage_Permissions(@NonNull Activity activity) {
        request_WriteStorage_Permissions(activity, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void request_WriteStorage_Permissions(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                WRITE_EXTERNAL_STORAGE,
                requestCode);
    }

    public static void request_WriteStorage_Permissions(@NonNull Fragment fragment) {
        request_WriteStorage_Permissions(fragment, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void request_WriteStorage_Permissions(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(WRITE_EXTERNAL_STORAGE, requestCode);
    }


    public static boolean isCameraGranted(Context context) {
        return isPermissionGranted(context, CAMERA[0]);
    }

    public static boolean isWriteStorageGranted(Context context) {
        return isPermissionGranted(context, WRITE_EXTERNAL_STORAGE[0]);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        // Only PERMISSION_GRANTED counts, so every other answer gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canRequestCameraPermission(@NonNull Activity activity) {
        // Below API 23 this is always false; from 23 on it is true only when the system says a
        // rationale should be shown, which is the case after an earlier denial where the user did
        // not choose never to be asked again.
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    public static boolean canRequestStoragePermission(@NonNull Activity activity) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Intent for restart application.
     * See the document of the IntentCompat.makeRestartActivityTask().
     */
    public static Intent getRestartActivityTask(Context context, Class activityCLS) {
        // The component combines the context's package with the given class, and the returned
        // intent starts that activity as the root of a new task, clearing the activities the task
        // held.
        return IntentCompat.makeRestartActivityTask(new ComponentName(context, activityCLS));
    }
}
