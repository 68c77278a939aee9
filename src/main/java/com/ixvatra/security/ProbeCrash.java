/*
 * Two static checks the crash handler can run on a throwable to choose what extra data goes into
 * its log.
 */
package com.ixvatra.security;

import android.database.sqlite.SQLiteException;

import java.util.concurrent.TimeoutException;

/**
 * Tells the crash handler which extra material a crash needs in its log.
 */
public class ProbeCrash {

    /**
     * The finalizer watchdog ends the process with a TimeoutException
     * "... .finalize() timed out after N seconds" when one finalize() blocks; the culprit is on
     * another thread, so every thread's stack is wanted.
     */
    public static boolean IsGcFinalizyCrash(Throwable ex) {
        // Only the exception itself is checked, not its causes, and a null message never matches.
        if (!(ex instanceof TimeoutException))
            return false;
        String msg = ex.getMessage();
        return msg != null && msg.contains("finalize() timed out");
    }

    /**
     * Out-of-memory and database failures depend on what ran before, so the recent logcat goes
     * with them.
     */
    public static boolean ShouldPrintLogcat(Throwable ex) {
        // Walks the whole cause chain, so an out-of-memory error wrapped in another exception
        // still asks for the logcat.
        for (Throwable c = ex; c != null; c = c.getCause()) {
            if (c instanceof OutOfMemoryError || c instanceof SQLiteException)
                return true;
        }
        return false;
    }
}
