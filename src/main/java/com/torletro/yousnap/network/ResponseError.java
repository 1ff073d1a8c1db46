package com.torletro.yousnap.network;

/**
 * The failure handed to a task's error callback: either the server's non-OK status, or the
 * exception that stopped the request (the other one is null).
 */
public class ResponseError {
    private final BaseResponse.ResponseStatus mStatus;
    private final Exception mException;

    public ResponseError(BaseResponse.ResponseStatus status, Exception exception) {
        mStatus = status;
        mException = exception;
    }

    public BaseResponse.ResponseStatus getStatus() {
        return mStatus;
    }

    public Exception getException() {
        return mException;
    }
}
