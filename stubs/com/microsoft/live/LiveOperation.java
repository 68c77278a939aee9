/*
 * Stand-in for the Live SDK's LiveOperation: one REST call and its JSON answer.
 */
package com.microsoft.live;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

/**
 * Unlike the SDK's operation, it offers no raw answer text, path, method or user state; only the
 * parsed JSON is kept.
 */
public class LiveOperation {
    final HttpRequestBase request;
    volatile JSONObject result;
    private volatile boolean cancelled;

    LiveOperation(HttpRequestBase request) {
        this.request = request;
    }

    /** The answer's JSON; on an error it holds "error" {code, message}. */
    public JSONObject getResult() {
        return result;
    }

    /** Aborts the request; an asynchronous call that is cancelled calls its listener no more. */
    public void cancel() {
        cancelled = true;
        request.abort();
    }

    boolean isCancelled() {
        return cancelled;
    }
}
