package com.draravel.fm.pro;

import android.app.Activity;
import android.os.Bundle;

import com.draravel.fm.core.AnalyticsAPI;
import com.draravel.fm.core.StrictModeAPI;
import com.ixvatra.security.MoSecurityApplication;

/**
 * Parent of the app's activities. It lets them read files and run shell or network calls on the
 * UI thread, reports their start and stop to analytics, and lists them in the application from
 * creation to destruction, as FMPreference does by hand. It sets no theme and no content:
 * subclasses apply their theme before calling onCreate and may still request window features
 * after it.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictModeAPI.permitAll();

		super.onCreate(savedInstanceState);
		MoSecurityApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsAPI.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsAPI.activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MoSecurityApplication.getInstance().removeActivity(this);
	}

}
