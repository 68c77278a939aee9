/*
 * Stand-in for the old Dropbox SDK's ProgressListener: told the bytes sent so far of an upload.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
