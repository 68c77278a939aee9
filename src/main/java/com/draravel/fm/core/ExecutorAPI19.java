/*
 * Subclass for API 19 and up whose only job is to make the thread pool the default AsyncTask
 * executor.
 */
package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Class defined since API level 19.
 */
@TargetApi(19)
public class ExecutorAPI19 extends ExecutorAPI {

	/**
	 * AsyncTask.execute() runs one task at a time, so a long copy or a slow network listing would
	 * hold back every other task. The thread pool becomes the default executor, so tasks run side
	 * by side. setDefaultExecutor is hidden, so it is reached by reflection.
	 */
	@Override
	protected void doAdjustExecutor() {
		try {
			Method method = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
			method.invoke(null, AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// Any reflection failure, such as the method being absent, is rethrown unchecked. The
			// caller sees it instead of tasks silently staying serial.
			throw new IllegalStateException(e);
		}
	}

}
