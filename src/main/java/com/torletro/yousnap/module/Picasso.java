/*
 * Loads the native libraries Picasso and Picasso-jni when the class is initialized, and declares
 * the native methods that run in them. Any use of the class, even creating an instance, runs the
 * loading first. If System.loadLibrary throws UnsatisfiedLinkError, both libraries are loaded
 * again from temporary copies found on java.library.path. The methods have no Java bodies;
 * PicassoHolder calls them through one shared instance.
 */
package com.torletro.yousnap.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Picasso {
    static {
        // Picasso is loaded before Picasso-jni, and the fallback keeps the same order.
        try {
            System.loadLibrary("Picasso");
            System.loadLibrary("Picasso-jni");
        } catch (UnsatisfiedLinkError e) {
            // A native library is bound to the first class loader that loads it. A host that
            // loads this class again in another class loader (the test host's sandboxes) loads
            // copies of the libraries instead.
            loadCopy("Picasso");
            loadCopy("Picasso-jni");
        }
    }

    /**
     * Searches each directory of java.library.path in order for the platform file name of the
     * library. It copies the first match to a new temporary file and loads that copy by absolute
     * path. Throws UnsatisfiedLinkError when no directory holds the file or the copy fails.
     */
    private static void loadCopy(String name) {
        // On Linux and Android, for example, "Picasso" maps to "libPicasso.so".
        String fileName = System.mapLibraryName(name);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, fileName);
            if (!lib.isFile()) continue;
            try {
                File copy = File.createTempFile(name, ".so");
                // The copy is deleted only when the JVM exits, and each fallback load creates a
                // new one.
                copy.deleteOnExit();
                InputStream in = new FileInputStream(lib);
                OutputStream out = new FileOutputStream(copy);
                byte[] buf = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of file.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
                out.close();
                System.load(copy.getPath());
                return;
            } catch (IOException io) {
                // An IOException becomes UnsatisfiedLinkError, the same error type
                // System.loadLibrary throws, and the remaining directories are not tried.
                throw new UnsatisfiedLinkError(io.toString());
            }
        }
        // Reached only when no directory on the path contains the mapped file name.
        throw new UnsatisfiedLinkError("no " + name + " in java.library.path");
    }

    /**
     * PicassoHolder calls this before most operations, and calls nativePicassoUnload when the
     * image source path changes.
     */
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
     * PicassoHolder passes an 8-int array and reads it back as four x,y pairs.
     */
    public native boolean nativeGetAutoNoteCorners(int[] corners);

    /**
     * PicassoHolder passes 8 corner ints and a 2-int array, which it later returns as a copy from
     * getSuggestSize.
     */
    public native void nativeSetAutoNoteCorners(int[] corners, int[] suggestSize);

    /**
     * PicassoHolder reads the returned buffer only before it calls
     * nativeReleaseAutoNoteImageBuffer.
     */
    public native ByteBuffer nativeGetAutoNoteImageBufferByCorners(int max_width, int max_height, int row_step);

    public native void nativeReleaseAutoNoteImageBuffer();

    /**
     * Fills the caller's array; PicassoHolder sizes it width*height ints and passes 4*width as
     * row_step.
     */
    public native void nativeGetAutoNoteImageArrayByCorners(int max_width, int max_height, int row_step, int[] pixels);
}
