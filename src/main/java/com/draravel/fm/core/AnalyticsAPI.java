/*
 * Static facade over analytics tracking. Each public call lazily picks an implementation, forwards
 * to its protected hook, and catches and logs any Throwable so tracking never interrupts the
 * caller. On API level 7 and above the EasyTracker-backed subclass is loaded by name; below that
 * the base class's empty hooks are used.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.util.Log;

public class AnalyticsAPI {

	private static AnalyticsAPI api;

	private static AnalyticsAPI getAPI() {
		if (api == null) {
			if (Constants.API_LEVEL >= 7) {
				// The subclass is named only as a string, so it and its imports are not loaded on
				// older platforms.
				String className = "com.draravel.fm.core.AnalyticsAPI7";
				try {
					Class<? extends AnalyticsAPI> apiClass = Class.forName(className).asSubclass(AnalyticsAPI.class);
					api = apiClass.newInstance();
				} catch (Exception e) {
					// The wrapped failure reaches the public methods' catch and is logged; api
					// stays null, so the next call tries again.
					throw new IllegalStateException(e);
				}
			} else {
				api = new AnalyticsAPI();
			}
		}
		return api;
	}

	public static void activityStart(Activity activity) {
		try {
			getAPI().doActivityStart(activity);
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error when start Google Analytics tracker: ", e);
		}
	}

	public static void activityStop(Activity activity) {
		try {
			getAPI().doActivityStop(activity);
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error when stop Google Analytics tracker: ", e);
		}
	}

	public static void sendEvent(String category, String action, String label) {
		try {
			getAPI().doSendEvent(category, action, label);
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error when track Google Analytics event: ", e);
		}
	}

	protected void doSendEvent(String category, String action, String label) {
		// does nothing, subclass may override this.
	}

	protected void doActivityStart(Activity activity) {
		// does nothing, subclass may override this.
	}

	protected void doActivityStop(Activity activity) {
		// does nothing, subclass may override this.
	}

}
