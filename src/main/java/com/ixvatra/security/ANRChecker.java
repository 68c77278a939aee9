/*
 * Detects a stalled main thread from a daemon thread and reports each stall once. getIns gives the
 * single instance, and its start creates the watchdog thread, which loops in watch: note the
 * count, post the tick, sleep, then compare. mTicks is the only state the two threads share. The
 * main thread writes it through mTicker and the watchdog only reads it. mListener is read again on
 * every report, so a later start can swap the listener while the watchdog runs.
 */
package com.ixvatra.security;

import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog on the main looper: a background thread posts a tick to the main thread every
 * sAnrTimeout ms. A tick that has not run by the next look means the main thread is stuck; the
 * listener hears of it once, with the main thread's stack, and again only after a tick got through.
 */
public class ANRChecker {

    public interface ANRListener {
        void onAppAnr(String anr);
    }

    /**
     * How long the main thread may leave a tick waiting, as for an input event on Android.
     */
    static volatile int sAnrTimeout = 5000;

    /**
     * Created lazily under the class lock in getIns, so every caller shares one watchdog and one
     * listener.
     */
    private static ANRChecker sIns = null;

    private volatile ANRListener mListener = null;
    private Thread mWatchdog = null;
    private volatile long mTicks = 0;
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread only, so the count has a single writer and the watchdog just
            // compares two readings of it.
            mTicks++;
        }
    };

    public static synchronized ANRChecker getIns() {
        if (sIns == null) {
            sIns = new ANRChecker();
        }
        return sIns;
    }

    /**
     * Starts the watchdog once; a later call only swaps the listener.
     */
    public synchronized void start(ANRListener listener) {
        mListener = listener;
        if (mWatchdog != null)
            return;
        mWatchdog = new Thread("ANRChecker") {
            @Override
            public void run() {
                watch();
            }
        };
        mWatchdog.setDaemon(true);
        mWatchdog.start();
    }

    private void watch() {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean reported = false;
        while (true) {
            // Read before posting, so a tick that runs at any point during the sleep makes the
            // later comparison differ.
            long ticks = mTicks;
            // At most one tick waits in the queue, however long the stall.
            handler.removeCallbacks(mTicker);
            handler.post(mTicker);
            try {
                Thread.sleep(sAnrTimeout);
            } catch (InterruptedException e) {
                return;
            }
            // With the default 5000 ms, a tick still queued after 5 s leaves mTicks unchanged; the
            // first such pass reports, and later stalled passes stay silent until a tick runs and
            // clears reported.
            if (mTicks != ticks) {
                reported = false;
            } else if (!reported) {
                reported = true;
                ANRListener listener = mListener;
                if (listener != null) {
                    try {
                        // A listener that throws is printed and ignored, so one bad listener
                        // cannot end the watchdog loop.
                        listener.onAppAnr(getMainThreadInfo());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Built on the watchdog thread just after the stall is seen, so the stack is where the main
     * thread was at that moment, not where the stall began.
     */
    private String getMainThreadInfo() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder sb = new StringBuilder();
        sb.append("----anr----\n");
        sb.append("main thread blocked for more than ").append(sAnrTimeout).append(" ms\n");
        sb.append(main.toString()).append(" state=").append(main.getState()).append("\n");
        for (StackTraceElement e : main.getStackTrace()) {
            sb.append("\tat ").append(e.toString()).append("\n");
        }
        return sb.toString();
    }
}
