/*
 * Sends authorized Google Drive requests through NetworkHelper and keeps the OAuth access token
 * current. Each instance method first calls checkExpiration, which refreshes the token once less
 * than a minute is left and writes the updated GDriveInfo back through NetworkDAO, then adds a
 * Bearer Authorization header built from the current token. The deprecated methods also add a
 * GData-Version 3.0 header and an alt=json parameter for the older feed API, while the methods
 * ending in 2 add only the Authorization header. The static queryAccessToken does the first
 * code-for-token exchange that fills in the tokens the other methods rely on.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.network.NetworkHelper.GetMethod;
import com.draravel.fm.network.NetworkHelper.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class GDriveHelper {

	/**
	 * Token endpoint used both by queryAccessToken for the authorization code grant and by
	 * refreshAccessToken for the refresh token grant.
	 */
	private static final String URI_TOKEN = "https://accounts.google.com/o/oauth2/token";

	private static final String URI_DOCS_ABOUT = "https://docs.google.com/feeds/metadata/default";

	private static final String URI_DRIVE_ABOUT = "https://www.googleapis.com/drive/v2/about";

	private GDriveInfo info;
	private Context context;

	public GDriveHelper(Context context, GDriveInfo info) {
		this.context = context;
		this.info = info;
	}

	public final Context getContext() {
		return context;
	}

	public GDriveInfo getGDriveInfo() {
		return info;
	}

	@Deprecated
	public static void queryAccountInfo(GDriveInfo info) {
		// Static path, so no expiration check runs here and the caller must already hold a valid
		// access token.
		JsonObject object = execMethodAsJson(URI_DOCS_ABOUT, info.accessToken, new GetMethod(), null, null);
		if (object != null) {
			try {
				// A missing key or a wrong JSON type throws and lands in the catch below, leaving
				// info.account as it was.
				JsonArray array = object.get("entry").getAsJsonObject().get("author").getAsJsonArray();

				// Each author overwrites info.account, so with several authors the last email
				// wins, and an empty array leaves the account unchanged.
				for (int i = 0; i < array.size(); i++) {
					JsonObject obj = array.get(i).getAsJsonObject();
					info.account = obj.get("email").getAsJsonObject().get("$t").getAsString();
				}
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive account info: " + object, e);
			}
		}
	}

	public static void queryAccountInfo2(GDriveInfo2 info) {
		JsonObject object = execMethodAsJson2(URI_DRIVE_ABOUT, info.accessToken, new GetMethod(), null, null);
		if (object != null) {
			try {
				// Uses the name field of the about response as the account label; if it is
				// missing, the error is logged and account is left unchanged.
				info.account = object.get("name").getAsString();
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive account info: " + object, e);
			}
		}
	}

	@Deprecated
	public JsonObject execMethodAsJson(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		checkExpiration();
		return execMethodAsJson(uri, info.accessToken, method, headers, params);
	}

	public JsonObject execMethodAsJson2(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		checkExpiration();
		return execMethodAsJson2(uri, info.accessToken, method, headers, params);
	}

	@Deprecated
	public int execMethodAsStatus(String uri, HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		checkExpiration();

		// A caller-supplied map is modified in place, so the entries added here remain in the
		// caller's map after the call.
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + info.accessToken);

		if (params == null)
			params = new HashMap<String, String>();
		params.put("alt", "json");

		return NetworkHelper.execMethodAsStatus(uri, method, headers, params);
	}

	public int execMethodAsStatus2(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		checkExpiration();

		if (headers == null)
			headers = new HashMap<String, String>();

		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.execMethodAsStatus(uri, method, headers, params);
	}

	@Deprecated
	public HttpResponse execMethodAsResponse(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) throws IOException {
		checkExpiration();

		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + info.accessToken);

		if (params == null)
			params = new HashMap<String, String>();
		params.put("alt", "json");

		return NetworkHelper.execMethodAsResponse(uri, method, headers, params);
	}

	public HttpResponse execMethodAsResponse2(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) throws IOException {
		checkExpiration();

		if (headers == null)
			headers = new HashMap<String, String>();

		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.execMethodAsResponse(uri, method, headers, params);
	}

	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		checkExpiration();

		if (headers == null)
			headers = new HashMap<String, String>();

		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.openURLConnection(uri, headers);
	}

	@Deprecated
	private static JsonObject execMethodAsJson(String uri, String accessToken, HttpMethod method,
			Map<String, String> headers, Map<String, String> params) {
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + accessToken);

		if (params == null)
			params = new HashMap<String, String>();
		params.put("alt", "json");

		return NetworkHelper.execMethodAsJson(uri, method, headers, params);
	}

	private static JsonObject execMethodAsJson2(String uri, String accessToken, HttpMethod method,
			Map<String, String> headers, Map<String, String> params) {
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);

		return NetworkHelper.execMethodAsJson(uri, method, headers, params);
	}

	/**
	 * Example: with expiration = now + 30,000 ms the difference 30,000 is within 60,000, so a
	 * refresh runs; an expiration of 0 always triggers one.
	 */
	private void checkExpiration() {
		long current = System.currentTimeMillis();
		// refresh when less than a minute is left
		if (info.expiration - current <= 60 * 1000) {
			refreshAccessToken(info);

			// The record is written back even when the refresh failed and info is unchanged, and a
			// database helper is opened and closed for each refresh.
			FileDBHelper helper = new FileDBHelper(context);
			NetworkDAO dao = new NetworkDAO(helper);
			dao.update(info);
			helper.close();
		}
	}

	private void refreshAccessToken(GDriveInfo info) {

		// Only access_token and expires_in are read from the reply, so the stored refresh token is
		// kept for the next refresh.
		Map<String, String> params = new HashMap<String, String>();
		params.put("refresh_token", info.refreshToken);
		params.put("client_id", GDriveInfo.CLIENT_ID);
		params.put("grant_type", "refresh_token");

		JsonObject object = NetworkHelper.execPostAsJson(URI_TOKEN, params);

		if (object != null) {
			try {
				// The new token is stored before expires_in is read, so a missing expires_in keeps
				// the new token with the old expiration.
				info.accessToken = object.get("access_token").getAsString();
				// expires_in is given in seconds
				String time = object.get("expires_in").getAsString();
				long current = System.currentTimeMillis();
				int seconds = 0;
				try {
					// An unparsable value leaves seconds at 0, so expiration equals now and the
					// next call refreshes again; for "3600" expiration becomes now + 3,600,000 ms.
					seconds = Integer.parseInt(time);
				} catch (NumberFormatException e) {
				}
				info.expiration = current + seconds * 1000;
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json", e);
			}
		}
	}

	public static void queryAccessToken(GDriveInfo info) {
		Map<String, String> params = new HashMap<String, String>();
		// info.accessCode must already hold the code obtained with this same redirect URI, since
		// the token endpoint rejects a mismatch.
		params.put("code", info.accessCode);
		params.put("client_id", GDriveInfo.CLIENT_ID);
		params.put("redirect_uri", GDriveInfo.REDIRECT_URI);

		params.put("grant_type", "authorization_code");

		JsonObject object = NetworkHelper.execPostAsJson(URI_TOKEN, params);

		if (object != null) {
			try {
				info.accessToken = object.get("access_token").getAsString();
				// If refresh_token is absent, the exception skips expiry parsing, leaving the new
				// access token with the old expiration.
				info.refreshToken = object.get("refresh_token").getAsString();
				// expires_in is given in seconds
				String time = object.get("expires_in").getAsString();
				long current = System.currentTimeMillis();
				int seconds = 0;
				try {
					seconds = Integer.parseInt(time);
				} catch (NumberFormatException e) {
				}
				info.expiration = current + seconds * 1000;
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json", e);
			}
		}
	}

}
