/*
 * Relaxes StrictMode without referencing android.os.StrictMode directly. permitAll delegates to a
 * lazily created implementation: the StrictModeAPI9 subclass loaded by name on level 9 and above,
 * or this class with its empty doPermitAll below that. Errors are logged and never reach the
 * caller.
 */
package com.draravel.fm.core;

import android.util.Log;

/**
 * Helper class for accessing StrictMode, which was added in API level 9.
 * <p>
 * We using such a wrapper so that the dex class can be loaded in pre API level 9 devices.
 */
public class StrictModeAPI {
	private static StrictModeAPI api;

	/**
	 * The subclass is loaded by its name string, so this class never links against it on older
	 * levels; any reflection failure is wrapped in IllegalStateException.
	 */
	private static StrictModeAPI getAPI() {
		if (api == null) {
			if (Constants.API_LEVEL >= 9) {
				String apiClass = "com.draravel.fm.core.StrictModeAPI9";
				try {
					Class<? extends StrictModeAPI> realClass = Class.forName(apiClass).asSubclass(StrictModeAPI.class);
					api = realClass.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			} else {
				api = new StrictModeAPI();
			}
		}

		return api;
	}

	/**
	 * Every Throwable is caught, including the IllegalStateException from getAPI.
	 */
	public static void permitAll() {
		try {
			getAPI().doPermitAll();
		} catch (Throwable th) {
			Log.e("com.draravel.fm", "Error when permit strict mode access:", th);
		}
	}

	/**
	 * No-op used below API level 9.
	 */
	protected void doPermitAll() {

	}

}
