/*
 * Forwards the three AnalyticsAPI hooks to the EasyTracker singleton; AnalyticsAPI only creates it
 * on API level 7 or higher.
 */
package com.draravel.fm.core;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class AnalyticsAPI7 extends AnalyticsAPI {

	@Override
	protected void doActivityStart(Activity activity) {
		EasyTracker.getInstance().activityStart(activity);
	}

	@Override
	protected void doActivityStop(Activity activity) {
		EasyTracker.getInstance().activityStop(activity);
	}

	@Override
	protected void doSendEvent(String category, String action, String label) {
		// The trailing null means no event value is sent.
		EasyTracker.getTracker().sendEvent(category, action, label, null);
	}

}
