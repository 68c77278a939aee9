/*
 * Probes whether WebView's database files can be opened on the running API level, and clears
 * WebView cookies; both methods catch and log any throwable instead of passing it on.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class WebViewChecker {

	/**
	 * On API 11-15 and 8 or below, the WebView databases must open. Any throwable gives false.
	 */
	public static boolean isWebViewReady(Context context) {
		boolean ready = false;

		try {
			// On API 11 through 15 the probe opens or creates webview.db and closes it at once; a
			// null result reports false.
			if (Constants.API_LEVEL >= 11 && Constants.API_LEVEL <= 15) {
				SQLiteDatabase webview = context.openOrCreateDatabase(
						"webview.db", Context.MODE_PRIVATE, null);
				if (webview == null) {
					return ready;
				}
				webview.close();
			}

			// API 8 and below probe webviewCache.db instead, while levels 9, 10 and 16 upward skip
			// both probes and report ready.
			if (Constants.API_LEVEL <= 8) {
				SQLiteDatabase webviewCache = context.openOrCreateDatabase(
						"webviewCache.db", Context.MODE_PRIVATE, null);
				if (webviewCache == null) {
					return ready;
				}
				webviewCache.close();
			}

			ready = true;
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error with WebView during testing: ", e);
		}

		return ready;
	}

	public static void clearCookies(Context context) {
		try {
			// The sync manager is created before CookieManager is used, as older WebView versions
			// require.
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when clear webview cookies: ", e);
		}
	}
}
