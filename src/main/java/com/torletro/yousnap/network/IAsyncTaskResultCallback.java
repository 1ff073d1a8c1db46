/*
 * Callback with separate completion, error and cancellation methods, each taking its own type
 * parameter.
 */
package com.torletro.yousnap.network;

public interface IAsyncTaskResultCallback<T_Result, T_Error, T_Cancel> {
    void complete(T_Result result);

    void error(T_Error error);

    void cancel(T_Cancel canceledResult);
}
