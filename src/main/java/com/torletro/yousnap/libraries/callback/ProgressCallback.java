package com.torletro.yousnap.libraries.callback;

/**
 * Called back on the caller's thread: onProgress once per row, then one onComplete or onError.
 */
public abstract class ProgressCallback<R, E, P> extends ResultCallback<R, E> {

    public abstract void onProgress(P progress);
}
