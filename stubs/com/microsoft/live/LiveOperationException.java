/*
 * Stand-in for the Live SDK's LiveOperationException: a REST call that could not be made or read.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
