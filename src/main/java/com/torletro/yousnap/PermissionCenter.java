/*
 * Checks and requests the camera and external-storage-write runtime permissions through static
 * helpers. Every check goes through one private method. Activity requests go through
 * ActivityCompat, and Fragment requests go through the fragment itself. Overloads without a
 * request code fill in a fixed default. The grant result arrives later in the caller's
 * onRequestPermissionsResult, where the request code tells which group was asked for.
 */
package com.torletro.yousnap;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;

public final class PermissionCenter {

    /**
     * The three codes differ so one callback can tell the groups apart. The combined request
     * reports 203, not 201 and 202.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 201;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 202;
    public static final int REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION = 203;

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private static final String[] WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Reuses the single entries, so camera comes first and storage second. Grant results for code
     * 203 follow that order.
     */
    private static final String[] CAMERA__WRITE_STORAGE = {CAMERA[0], WRITE_EXTERNAL_STORAGE[0]};

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private PermissionCenter() {
    }

    /**
     * Builds but does not start an intent that launches the given activity as a fresh task,
     * clearing the old one. The caller must pass it to startActivity.
     */
    public static Intent getRestartActivityTask(Context context, Class activityClass) {
        return IntentCompat.makeRestartActivityTask(new ComponentName(context, activityClass));
    }

    public static boolean isCameraGranted(Context context) {
        return isPermissionGranted(context, CAMERA[0]);
    }

    /**
     * Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteStorageGranted(Context context) {
        return isPermissionGranted(context, WRITE_EXTERNAL_STORAGE[0]);
    }

    public static void request_Camera_Permissions(@NonNull Activity activity) {
        request_Camera_Permissions(activity, PermissionCenter.REQUEST_CAMERA_PERMISSION);
    }

    public static void request_Camera_Permissions(@NonNull Activity activity, int requestCode) {
        // The outcome is delivered to the activity's onRequestPermissionsResult with this request
        // code.
        ActivityCompat.requestPermissions(activity, CAMERA, requestCode);
    }

    public static void request_Camera_Permissions(@NonNull Fragment fragment) {
        request_Camera_Permissions(fragment, PermissionCenter.REQUEST_CAMERA_PERMISSION);
    }

    public static void request_Camera_Permissions(@NonNull Fragment fragment, int requestCode) {
        // The outcome goes to this fragment's onRequestPermissionsResult, so the fragment, not its
        // activity, must handle it.
        fragment.requestPermissions(CAMERA, requestCode);
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Activity activity) {
        request_Camera_WriteStorage_Permissions(activity, REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void request_Camera_WriteStorage_Permissions(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, CAMERA__WRITE_STORAGE, requestCode);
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
        ActivityCompat.requestPermissions(activity, WRITE_EXTERNAL_STORAGE, requestCode);
    }

    public static void request_WriteStorage_Permissions(@NonNull Fragment fragment) {
        request_WriteStorage_Permissions(fragment, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * Like the other fragment overloads, the result returns to the fragment with the given code.
     */
    public static void request_WriteStorage_Permissions(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(WRITE_EXTERNAL_STORAGE, requestCode);
    }
}
