/*
 * Runs each submitted task on a new thread of its own, one step below normal priority, with no
 * pool or queue.
 */
package com.microsoft.live;

import java.util.concurrent.Executor;

public class ThreadExecutor implements Executor {

    public static final Executor THREAD_EXECUTOR = new ThreadExecutor();

    private ThreadExecutor() {
    }

    public void execute(Runnable command) {
        Thread thread = new Thread(command);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }
}
