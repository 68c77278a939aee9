/*
 * Lazily starts one shared HandlerThread and hands out the Handler bound to its looper.
 */
package com.alterel.watcher;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * One process-wide thread at background priority for small jobs, started on first use.
 */
public class BackgroundThread {
    private static HandlerThread sThread = null;
    private static Handler sHandler = null;

    /**
     * Synchronized, so concurrent first callers start only one thread. The thread is never quit,
     * and every caller gets the same Handler, so posted jobs run one after another.
     */
    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sThread = new HandlerThread("BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
        return sHandler;
    }
}
