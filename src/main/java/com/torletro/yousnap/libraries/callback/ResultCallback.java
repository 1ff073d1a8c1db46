package com.torletro.yousnap.libraries.callback;

import android.os.Handler;

/**
 * Result of a MediaStore query. With a Handler the result is posted to that handler's thread;
 * without one it is delivered directly on the thread that runs the query.
 */
public abstract class ResultCallback<R, E> {

    private final Handler mHandler;

    public ResultCallback() {
        this(null);
    }

    public ResultCallback(Handler handler) {
        mHandler = handler;
    }

    public abstract void onComplete(R result);

    public abstract void onError(E error);

    public final void deliverComplete(final R result) {
        if (mHandler == null) {
            onComplete(result);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onComplete(result);
            }
        });
    }

    public final void deliverError(final E error) {
        if (mHandler == null) {
            onError(error);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
    }
}
