/*
 * Chooses, once per process, the object that adjusts the async task executor: on API level 19 or
 * higher a subclass loaded by name, otherwise this base class, whose adjustment does nothing.
 */
package com.draravel.fm.core;

import android.util.Log;

public class ExecutorAPI {

	private static ExecutorAPI api;
	
	private static ExecutorAPI getAPI() {
		
		if(api == null) {
			if (Constants.API_LEVEL >= 19) {
				String apiClass = "com.draravel.fm.core.ExecutorAPI19";
				try {
					Class<? extends ExecutorAPI> realClass = Class.forName(apiClass).asSubclass(ExecutorAPI.class);
					api = realClass.newInstance();
				} catch (Exception e) {
					// A failed load or instantiation becomes an IllegalStateException, which
					// adjustExecutor catches and logs.
					throw new IllegalStateException(e);
				}
			} else {
				api = new ExecutorAPI();
			}
		}
		
		return api;
	}
	
	public static void adjustExecutor() {
		
		try {
			getAPI().doAdjustExecutor();
		} catch(Throwable e) {
			Log.e("com.draravel.fm", "Error when adjust async task executor: ", e);
		}
		
	}
    
	protected void doAdjustExecutor() {
		
	}
}
