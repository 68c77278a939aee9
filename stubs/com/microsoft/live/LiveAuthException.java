/*
 * Stand-in for the Live SDK's LiveAuthException: a sign-in or token refresh that failed.
 */
package com.microsoft.live;

/**
 * Unlike the SDK's exception, it carries no OAuth error code or error URI, so there is no getError
 * or getErrorUri.
 */
public class LiveAuthException extends Exception {

    public LiveAuthException(String message) {
        super(message);
    }

    public LiveAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
