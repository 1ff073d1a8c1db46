package com.torletro.yousnap.module;

public class ImageInfo {
    /**
     * Image width.
     */
    public int width = 0;

    /**
     * Image height.
     */
    public int height = 0;

    /**
     * Image color space.
     */
    public int colorspace = 0;

    /**
     * Copy the instance.
     *
     * @return the copied instance
     */
    public ImageInfo copy() {
        // All fields are primitive ints, so the copy shares no state with this instance.
        ImageInfo newInstance = new ImageInfo();
        newInstance.width = this.width;
        newInstance.height = this.height;
        newInstance.colorspace = this.colorspace;
        return newInstance;
    }

    @Override
    public String toString() {
        // Example output: "w, h = 640 x 480, color = 0".
        return String.format("w, h = %s x %s, color = %s", width, height, colorspace);
    }
}
