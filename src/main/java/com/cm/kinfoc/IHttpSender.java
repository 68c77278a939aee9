/*
 * Sends KHttpData to a URL and reports the outcome through an OnResultListener callback.
 */
package com.cm.kinfoc;

public interface IHttpSender
{
    void send(KHttpData data, String url, OnResultListener onResult);
    public interface OnResultListener
    {
        void onSuccess(long time, KHttpData data);
        void onFail(KHttpData data);
    }
}
