/*
 * Static facade for asking the platform to back up app data. On API level 8 and above it loads
 * BackupAPI8 by name; otherwise the base no-op hook is used. Any error is logged, not thrown.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.util.Log;

public class BackupAPI {
	private static BackupAPI api;

	private static BackupAPI getAPI() {
		if (api == null) {
			if (Constants.API_LEVEL >= 8) {
				String className = "com.draravel.fm.core.BackupAPI8";
				try {
					Class<? extends BackupAPI> apiClass = Class.forName(className).asSubclass(BackupAPI.class);
					api = apiClass.newInstance();
				} catch (Exception e) {
					// Caught by requestBackup and logged; api stays null, so the next request
					// retries the lookup.
					throw new IllegalStateException(e);
				}
			} else {
				api = new BackupAPI();
			}
		}
		return api;
	}

	public static void requestBackup(Context context) {
		try {
			getAPI().doRequestBackup(context);
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error when backup shared preferences:", e);
		}
	}

	protected void doRequestBackup(Context context) {
		// Do nothing, subclass may override
	}

}
