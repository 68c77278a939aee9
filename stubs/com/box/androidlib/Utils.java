/*
 * Stand-in for the old Box Android library's Utils: only Cancelable, the handle of a running upload.
 */
package com.box.androidlib;

public class Utils {

    public interface Cancelable {
        /**
         * Stops the upload; its listener is not called afterwards.
         */
        void cancel();
    }
}
