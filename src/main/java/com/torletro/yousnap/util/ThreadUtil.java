package com.torletro.yousnap.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
    /**
     * Shared pool for background tasks (AsyncTask.executeOnExecutor).
     */
    public static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private ThreadUtil() {
    }
}
