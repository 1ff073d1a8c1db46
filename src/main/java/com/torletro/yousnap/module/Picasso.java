package com.torletro.yousnap.module;

import java.nio.ByteBuffer;

public class Picasso {
    static {
        System.loadLibrary("Picasso");
        System.loadLibrary("Picasso-jni");
    }

    public native void nativePicassoLoad();

    public native void nativePicassoUnload();

    public native boolean nativeSaveAutoNoteImage(String output_path, int width, int height, int rowStep, int flag);


    // Auto Note

    public native boolean nativeSetAutoNoteImageSource(String source_path, ImageInfo imageInfo);

    public native void nativeSetAutoNoteImageSourceBuffer(int width, int height, int rowStep);

    public native void nativeSetAutoNoteImageSourceArray(int width, int height, int rowStep, int[] pixels);

    public native ByteBuffer nativeGetAutoNoteImageSourceBuffer(int width, int height);

    public native void nativeReleaseAutoNoteImageSourceBuffer();

    public native void nativeSetAutoNoteEnhanceParameter(int x1, int y1);

    public native void nativeSetAutoNoteEnhanceMode(int mode);

    /**
     * Writes four x,y pairs, so the array needs at least 8 elements.
     */
    public native boolean nativeGetAutoNoteCorners(int[] corners);

    public native void nativeSetAutoNoteCorners(int[] corners, int[] suggestSize);

    /**
     * The returned buffer stays valid only until nativeReleaseAutoNoteImageBuffer is called.
     */
    public native ByteBuffer nativeGetAutoNoteImageBufferByCorners(int max_width, int max_height, int row_step);

    public native void nativeReleaseAutoNoteImageBuffer();

    public native void nativeGetAutoNoteImageArrayByCorners(int max_width, int max_height, int row_step, int[] pixels);
}
