/*
 * Stand-in for the Live SDK's LiveDownloadOperation: a download whose body is read as a stream.
 */
package com.microsoft.live;

import java.io.InputStream;

/**
 * Unlike the SDK's download operation, it offers no content length, path, user state or cancel.
 */
public class LiveDownloadOperation {
    private final InputStream stream;

    LiveDownloadOperation(InputStream stream) {
        this.stream = stream;
    }

    /** The body; closing it frees the connection. */
    public InputStream getStream() {
        return stream;
    }
}
