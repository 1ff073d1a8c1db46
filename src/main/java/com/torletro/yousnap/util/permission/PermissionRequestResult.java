package com.torletro.yousnap.util.permission;

import android.support.annotation.MainThread;

/**
 * To handle request permission result.
 */

public abstract class PermissionRequestResult {

    /**
     * Only onAccept must be implemented; onDenied does nothing unless overridden.
     */
    public PermissionRequestResult() {

    }

    /**
     * When permission request accepted.
     */
    @MainThread
    public abstract void onAccept();

    /**
     * When permission request denied.
     *
     * @param forever If false, you can call request again in order to obtain permission.
     */
    @MainThread
    public void onDenied(boolean forever) {
    }
}
