package com.torletro.yousnap.util;

import java.io.Closeable;

public class IOUtil {
    private IOUtil() {
    }

    /**
     * Closes each item quietly, skipping nulls; a failure to close one does not stop the rest.
     */
    public static void closeIt(Closeable... items) {
        if (items == null)
            return;
        for (Closeable item : items) {
            if (item == null)
                continue;
            try {
                item.close();
            } catch (Exception ignored) {
            }
        }
    }
}
