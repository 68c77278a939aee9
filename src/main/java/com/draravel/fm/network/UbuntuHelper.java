/*
 * Signs in to Ubuntu One and signs each later request with OAuth 1.0a. checkAuth trades the email
 * and password for a consumer key, a token and their two secrets, then makes a first signed
 * request to the finished url. The info is returned only if that request answers 2xx. Every
 * instance call builds a fresh Authorization header through sign, with a new nonce and timestamp.
 * There is no expiry check: the stored values are used as they are.
 */
package com.draravel.fm.network;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.draravel.fm.network.NetworkHelper.GetMethod;
import com.draravel.fm.network.NetworkHelper.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps one Ubuntu One connection. Every request is signed with OAuth 1.0a (HMAC-SHA1) using the
 * token that the single sign-on service gave for the user's email and password.
 */
public class UbuntuHelper {

	private static final String URI_SSO_TOKEN = "https://login.ubuntu.com/api/1.0/authentications?ws.op=authenticate&token_name=";

	private static final String URI_SSO_FINISHED = "https://one.ubuntu.com/oauth/sso-finished-so-go-get-tokens/";

	public UbuntuInfo info;

	public UbuntuHelper(UbuntuInfo info) {
		this.info = info;
	}

	/**
	 * Asks the sign-on service for a token (Basic authentication), then tells Ubuntu One about it.
	 * Returns null when either step fails.
	 */
	public static UbuntuInfo checkAuth(String email, String password) {
		Map<String, String> headers = new HashMap<String, String>();
		try {
			// Basic credentials are "email:password" encoded as UTF-8, then Base64 without line
			// breaks.
			headers.put("Authorization",
					"Basic " + Base64.encodeToString((email + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		// The token name includes the device model, percent-encoded because it may contain spaces.
		JsonObject object = NetworkHelper.execMethodAsJson(URI_SSO_TOKEN + Uri.encode("Ubuntu One @ " + Build.MODEL),
				new GetMethod(), headers, null);
		if (object == null) {
			return null;
		}

		UbuntuInfo info = new UbuntuInfo();
		try {
			// All four values are needed for signing; a missing field throws, and the sign-in
			// returns null.
			info.consumerKey = object.get("consumer_key").getAsString();
			info.consumerSecret = object.get("consumer_secret").getAsString();
			info.token = object.get("token").getAsString();
			info.tokenSecret = object.get("token_secret").getAsString();
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when retrive attr from json: " + object, e);
			return null;
		}
		info.account = email;

		// This first signed request also proves that the new token pair is accepted.
		int status = new UbuntuHelper(info).execMethodAsStatus(URI_SSO_FINISHED, new GetMethod(), null, null);
		return NetworkHelper.isSuccessCode(status) ? info : null;
	}

	public JsonObject execMethodAsJson(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		// The same params map is both signed and sent, so the signature covers exactly the values
		// in the request.
		return NetworkHelper.execMethodAsJson(uri, method, sign(uri, method, headers, params), params);
	}

	public int execMethodAsStatus(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		return NetworkHelper.execMethodAsStatus(uri, method, sign(uri, method, headers, params), params);
	}

	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		// Signed as a GET with no params, which matches how the connection is opened.
		return NetworkHelper.openURLConnection(uri, sign(uri, new GetMethod(), headers, null));
	}

	/**
	 * Adds the OAuth Authorization header. The signature covers the method, the url without its
	 * query, and the oauth, query and params values, each percent-encoded and sorted. The caller's
	 * map is modified in place; a null map is replaced by a new one.
	 */
	private Map<String, String> sign(String uri, HttpMethod method, Map<String, String> headers,
			Map<String, String> params) {
		if (headers == null)
			headers = new HashMap<String, String>();

		// 16 random bytes in url-safe, unpadded Base64 give a 22-character nonce.
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);

		Map<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_consumer_key", info.consumerKey);
		oauth.put("oauth_token", info.token);
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// Seconds since the epoch, which is the unit OAuth 1.0a uses.
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_nonce", Base64.encodeToString(nonce, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
		oauth.put("oauth_version", "1.0");

		// Query values and params travel in the url as given, so they are decoded before being
		// encoded again the OAuth way.
		List<String> pairs = new ArrayList<String>();
		for (Entry<String, String> entry : oauth.entrySet()) {
			pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
		}
		String baseUri = uri;
		int index = uri.indexOf('?');
		if (index >= 0) {
			baseUri = uri.substring(0, index);
			// For "a?x=1%202&y", this adds "x=1%202" and "y=", and baseUri becomes "a".
			for (String param : uri.substring(index + 1).split("&")) {
				if (param.length() > 0) {
					int eq = param.indexOf('=');
					pairs.add(encode(decode(eq < 0 ? param : param.substring(0, eq))) + "="
							+ encode(eq < 0 ? "" : decode(param.substring(eq + 1))));
				}
			}
		}
		if (params != null) {
			for (Entry<String, String> entry : params.entrySet()) {
				pairs.add(encode(decode(entry.getKey())) + "=" + encode(decode(entry.getValue())));
			}
		}
		// The signature base needs one fixed order, so the pairs are sorted as whole encoded
		// strings.
		Collections.sort(pairs);

		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			if (normalized.length() > 0)
				normalized.append('&');
			normalized.append(pair);
		}

		// The HTTP verb is taken from the request the method object creates for this uri, and the
		// url is used without its query.
		String base = method.createRequest(uri).getMethod() + "&" + encode(baseUri) + "&"
				+ encode(normalized.toString());

		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The HMAC key is the encoded consumer secret and the encoded token secret, joined by
			// "&".
			mac.init(new SecretKeySpec((encode(info.consumerSecret) + "&" + encode(info.tokenSecret)).getBytes("UTF-8"),
					"HmacSHA1"));
			oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when signing request " + uri, e);
		}

		// Each value is encoded again and quoted, so the Base64 characters "+", "/" and "=" in
		// oauth_signature become "%2B", "%2F" and "%3D".
		StringBuilder header = new StringBuilder("OAuth realm=\"\"");
		for (Entry<String, String> entry : oauth.entrySet()) {
			header.append(", ").append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
		}
		// Overwrites any Authorization value the caller already set.
		headers.put("Authorization", header.toString());
		return headers;
	}

	/**
	 * RFC 3986 percent-encoding: only letters, digits and "-._~" stay as they are.
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, so three fixes follow: "+" becomes "%20", "*" becomes
			// "%2A" and "%7E" goes back to "~". For example, "a b*~" gives "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String decode(String value) {
		try {
			// URLDecoder also turns "+" into a space. Malformed input such as a lone "%" makes it
			// throw, and the value is then used undecoded.
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
