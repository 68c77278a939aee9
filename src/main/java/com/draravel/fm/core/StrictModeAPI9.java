/*
 * Overrides doPermitAll to install a thread policy that permits everything, for the thread that
 * calls StrictModeAPI.permitAll.
 */
package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.os.StrictMode;

/**
 * Class defined since API level 9.
 */
public class StrictModeAPI9 extends StrictModeAPI {

	@TargetApi(9)
	@Override
	protected void doPermitAll() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

}
