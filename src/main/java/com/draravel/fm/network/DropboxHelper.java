/*
 * Creates Dropbox API clients from the app key pair. startAuth begins an interactive login on a
 * fresh session, while newAPIWithAuth reuses one shared client and swaps in stored access tokens.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class DropboxHelper {

	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Shared by every newAPIWithAuth call, so setting new tokens changes the account for every
	 * earlier holder of this reference.
	 */
	private static DropboxAPI<AndroidAuthSession> dropboxApi;

	/**
	 * Returns a new client that is not shared, and it has no access tokens until the login started
	 * here completes.
	 */
	public static DropboxAPI<AndroidAuthSession> startAuth(final Context context) {
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		DropboxAPI<AndroidAuthSession> mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		mDBApi.getSession().startAuthentication(context);
		return mDBApi;
	}

	public static DropboxAPI<AndroidAuthSession> newAPIWithAuth(String key, String secret) {
		AccessTokenPair tokens = new AccessTokenPair(key, secret);
		// Only the first call builds the session; later calls just replace the token pair on the
		// same client.
		if (dropboxApi == null) {
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, tokens);

			dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		} else {
			dropboxApi.getSession().setAccessTokenPair(tokens);
		}

		return dropboxApi;
	}
}
