/*
 * Keeps one Box account's OAuth 2 tokens usable and attaches them to requests sent through
 * NetworkHelper. Sign-up calls queryAccessToken with the code from the sign-in screen, then
 * queryAccountInfo to fill in the login. After that, every instance call goes through authorize,
 * which runs checkExpiration first: a token within a minute of expiry is replaced and the record
 * saved before the header is built. The info object is changed in place, so the caller sees the
 * new tokens.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.google.gson.JsonObject;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.network.NetworkHelper.GetMethod;
import com.draravel.fm.network.NetworkHelper.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps one Box v2 connection (OAuth 2). Every instance method first refreshes the token if it is
 * near expiry, then sends it as a Bearer header.
 */
public class BoxHelper2 {

	public static final String URI_AUTHORIZE = "https://api.box.com/oauth2/authorize";

	private static final String URI_TOKEN = "https://api.box.com/oauth2/token";

	private static final String URI_USER_INFO = "https://api.box.com/2.0/users/me";

	public static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";

	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

	/**
	 * Never loaded: the sign-in screen takes the code from the redirect to it.
	 */
	public static final String REDIRECT_URI = "http://localhost";

	private static final String BOX_API_KEY = "YOUR_BOX_API_KEY";

	/**
	 * Shared with the caller; each refresh writes the new tokens into this object.
	 */
	public BoxInfo2 info;
	private Context context;

	public BoxHelper2(Context context, BoxInfo2 info) {
		this.context = context;
		this.info = info;
	}

	/**
	 * Asks the v1 API for the account behind the old auth token. False when the token is no longer
	 * accepted, or the request fails.
	 */
	public static boolean checkAccountInfo(BoxInfo info) {
		// A one-element array, so the listener can set the result from inside the anonymous class;
		// it stays false when onIOException runs.
		final boolean[] result = new boolean[1];
		// The latch blocks the calling thread until one of the two callbacks counts it down.
		final CountDownLatch latch = new CountDownLatch(1);

		Box.getInstance(BOX_API_KEY).getAccountInfo(info.authToken, new GetAccountInfoListener() {
			public void onComplete(User boxUser, String status) {
				// Counts as valid only when the status matches and a user came back; any other
				// status means the token was not accepted.
				result[0] = "get_account_info_ok".equals(status) && boxUser != null;
				latch.countDown();
			}

			public void onIOException(IOException e) {
				Log.e("com.draravel.fm", "Error when check box account: ", e);
				latch.countDown();
			}
		});

		try {
			// An interrupt ends the wait early and is reported as failure.
			latch.await();
		} catch (InterruptedException e) {
			return false;
		}
		return result[0];
	}

	/**
	 * Refreshes the token if needed, then asks for the user. True when that succeeds.
	 */
	public static boolean checkAccountInfo(Context context, BoxInfo2 info) {
		// execMethodAsJson goes through authorize, so an expiring token is refreshed and saved
		// before the user request. A null JSON result means failure.
		return new BoxHelper2(context, info).execMethodAsJson(URI_USER_INFO, new GetMethod(), null, null) != null;
	}

	/**
	 * Sets account to the user's login. It stays unchanged on failure.
	 */
	public static void queryAccountInfo(BoxInfo2 info) {
		// This static call does no expiry check or refresh, so info.accessToken must already be
		// valid, as it is right after queryAccessToken.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + info.accessToken);

		JsonObject object = NetworkHelper.execMethodAsJson(URI_USER_INFO, new GetMethod(), headers, null);
		if (object != null) {
			try {
				// If the "login" field is missing, get returns null and the call throws; the catch
				// then leaves account unchanged.
				info.account = object.get("login").getAsString();
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive account info: " + object, e);
			}
		}
	}

	/**
	 * Exchanges the one-time authorization code for tokens. A failed request leaves the fields
	 * unchanged.
	 */
	public static void queryAccessToken(BoxInfo2 info) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "authorization_code");
		params.put("code", info.accessCode);
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		// OAuth 2 requires this to match the redirect_uri sent in the authorize url that
		// AuthBoxActivity2 builds.
		params.put("redirect_uri", REDIRECT_URI);

		requestToken(info, params);
	}

	public JsonObject execMethodAsJson(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		return NetworkHelper.execMethodAsJson(uri, method, authorize(headers), params);
	}

	public int execMethodAsStatus(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		return NetworkHelper.execMethodAsStatus(uri, method, authorize(headers), params);
	}

	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		return NetworkHelper.openURLConnection(uri, authorize(headers));
	}

	/**
	 * The caller's map is modified in place. A null map is replaced by a new one.
	 */
	private Map<String, String> authorize(Map<String, String> headers) {
		checkExpiration();

		if (headers == null)
			headers = new HashMap<String, String>();
		// Replaces any Authorization value the caller set; for example, the token "abc" gives
		// "Bearer abc".
		headers.put("Authorization", "Bearer " + info.accessToken);
		return headers;
	}

	/**
	 * Refreshes when 60 000 ms or less remain. Box hands out a new refresh token with every access
	 * token, so the record is written back at once.
	 */
	private void checkExpiration() {
		// With expireTime 100 000 and a current time of 50 000, 50 000 ms remain, so a refresh
		// runs. An expireTime of 0 always refreshes.
		if (info.expireTime - System.currentTimeMillis() <= 60 * 1000) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", info.refreshToken);
			params.put("client_id", CLIENT_ID);
			params.put("client_secret", CLIENT_SECRET);

			// If this request fails, the old tokens and expireTime stay as they are. The record is
			// still written back, and the next call tries again.
			requestToken(info, params);

			// A database helper is opened for each refresh and closed right after the update.
			FileDBHelper helper = new FileDBHelper(context);
			NetworkDAO dao = new NetworkDAO(helper);
			dao.update(info);
			helper.close();
		}
	}

	/**
	 * Fields are set in order. If a later field is missing, the earlier ones keep their new
	 * values.
	 */
	private static void requestToken(BoxInfo2 info, Map<String, String> params) {
		JsonObject object = NetworkHelper.execPostAsJson(URI_TOKEN, params);

		if (object != null) {
			try {
				info.accessToken = object.get("access_token").getAsString();
				info.refreshToken = object.get("refresh_token").getAsString();
				// expires_in is given in seconds
				info.expireTime = System.currentTimeMillis() + object.get("expires_in").getAsLong() * 1000;
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json: " + object, e);
			}
		}
	}
}
