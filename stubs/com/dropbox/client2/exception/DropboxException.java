/*
 * Stand-in for the old Dropbox SDK's DropboxException: any failed call, an error answer of the server
 * (its status and message) or a failed connection.
 */
package com.dropbox.client2.exception;

/**
 * Every failure is this class itself, unlike the SDK, which throws subclasses such as
 * DropboxServerException and DropboxIOException.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
