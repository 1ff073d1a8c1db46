package com.torletro.yousnap.util;

/**
 * Constants for Camera Module
 */
public final class CameraConstants {
    // Camera State: Showing camera preview.
    public static final int STATE_PREVIEW = 0;

    // Camera State: Waiting for the focus to be locked.
    public static final int STATE_WAITING_LOCK = 1;

    // Camera State: Waiting for the exposure to be precapture state.
    public static final int STATE_WAITING_PRE_CAPTURE = 2;

    // Camera State: Waiting for the exposure state to be something other than precapture.
    public static final int STATE_WAITING_NON_PRE_CAPTURE = 3;

    // Camera State: Picture was taken.
    public static final int STATE_PICTURE_TAKEN = 4;

    // Max preview width
    public static final int MAX_PREVIEW_WIDTH = 1920;

    // Max preview height
    public static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Intent extra key. The string is "camera_resolution" (singular), so any code that reads the
     * extra by literal must match it exactly.
     */
    public static final String EXTRA_CAMERA_RESOLUTIONS = "camera_resolution";
}
