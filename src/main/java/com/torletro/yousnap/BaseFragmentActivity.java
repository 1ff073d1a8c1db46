package com.torletro.yousnap;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.util.permission.PermissionRequestResult;

/**
 * Base of the app's screens: a support FragmentActivity with a storage permission request that
 * answers through a callback.
 */
public class BaseFragmentActivity extends FragmentActivity {
    /**
     * Not one of the codes the screens use themselves (4, 5, 6, 201, 202, 203).
     */
    private static final int REQUEST_STORAGE_PERMISSION = 207;

    private PermissionRequestResult mStorageRequestResult = null;

    public boolean isActivityDead() {
        return isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed());
    }

    public Fragment findFragmentById_Support(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Calls onAccept() at once when storage may be written, else asks for it and answers
     * onAccept() or onDenied(forever) when the user has chosen.
     */
    public void requestStoragePermission(Activity activity, PermissionRequestResult result) {
        if (PermissionCenter.isWriteStorageGranted(activity)) {
            result.onAccept();
            return;
        }
        mStorageRequestResult = result;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION || mStorageRequestResult == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        PermissionRequestResult result = mStorageRequestResult;
        mStorageRequestResult = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            result.onAccept();
        else
            result.onDenied(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
