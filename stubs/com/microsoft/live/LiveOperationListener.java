/*
 * Stand-in for the Live SDK's LiveOperationListener: told when an asynchronous REST call ends.
 */
package com.microsoft.live;

public interface LiveOperationListener {

    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
