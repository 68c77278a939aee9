/*
 * Keeps one SugarSync account signed in and attaches its access token to requests sent through
 * NetworkHelper. checkAuth posts the user's name and password once to get the refresh token, then
 * fetches the first access token. After that, every instance call runs authorize, which calls
 * checkExpiration first: an access token within a minute of expiry is renewed and stored before
 * use. Both token requests are XML POSTs that return the token in the Location header, and
 * postForLocation reads it. The info object is changed in place.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.network.NetworkHelper.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one SugarSync connection. The refresh token comes from the user's name and password once;
 * every instance method then sends the access token, getting a new one from the refresh token
 * when it is near expiry.
 */
public class SugarSyncHelper {

	private static final String URI_APP_AUTHORIZATION = "https://api.sugarsync.com/app-authorization";

	private static final String URI_AUTHORIZATION = "https://api.sugarsync.com/authorization";

	private static final String APPLICATION_ID = "YOUR_SUGARSYNC_APP_ID";

	private static final String ACCESS_KEY_ID = "YOUR_SUGARSYNC_ACCESS_KEY_ID";

	private static final String PRIVATE_ACCESS_KEY = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";

	private static final String APP_AUTHORIZATION_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization><username>%s</username><password>%s</password><application>%s</application><accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey></appAuthorization>";

	private static final String AUTHORIZATION_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest><accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey><refreshToken>%s</refreshToken></tokenAuthRequest>";

	/**
	 * Shared with the caller; each refresh rewrites its token fields.
	 */
	private SugarSyncInfo info;
	private Context context;

	public SugarSyncHelper(Context context, SugarSyncInfo info) {
		this.context = context;
		this.info = info;
	}

	public final Context getContext() {
		return context;
	}

	public SugarSyncInfo getSugarSyncInfo() {
		return info;
	}

	/**
	 * Returns null when the name and password are refused or any request fails. Otherwise the
	 * result holds both tokens, and the user's name as account.
	 */
	public static SugarSyncInfo checkAuth(String user, String pass) {
		// Every value is escaped, so a password containing "<" or "&" cannot break the XML.
		String content = String.format(APP_AUTHORIZATION_TEMPLATE, escapeXml(user), escapeXml(pass),
				escapeXml(APPLICATION_ID), escapeXml(ACCESS_KEY_ID), escapeXml(PRIVATE_ACCESS_KEY));
		// The refresh token is the url in the Location header. Only its last segment is kept, so
		// the token can stand in paths; the url is built again when it is used.
		String refreshToken = postForLocation(URI_APP_AUTHORIZATION, content, null);
		if (refreshToken == null) {
			return null;
		}

		SugarSyncInfo info = new SugarSyncInfo();
		// A Location ending in "/app-authorization/abc" keeps "abc"; a value without any "/" is
		// kept whole, since lastIndexOf then returns -1.
		info.refreshToken = refreshToken.substring(refreshToken.lastIndexOf('/') + 1);
		info.account = user;
		// The sign-in fails as a whole if the first access token request fails, even though a
		// refresh token was already granted.
		if (!refreshAccessToken(info)) {
			return null;
		}
		return info;
	}

	/**
	 * Returns the text of the first element named tag below node, or null when there is none
	 * or node is null.
	 */
	public static String getNodeValue(Node node, String tag) {
		// Only Document and Element offer getElementsByTagName; any other node type, or null,
		// leaves the list null. The search covers all depths, and item(0) is the first match in
		// document order.
		NodeList list = null;
		if (node instanceof Document) {
			list = ((Document) node).getElementsByTagName(tag);
		} else if (node instanceof Element) {
			list = ((Element) node).getElementsByTagName(tag);
		}

		if (list != null && list.getLength() > 0) {
			return list.item(0).getTextContent();
		}
		return null;
	}

	/**
	 * The response entity must be consumed by the caller.
	 */
	public HttpResponse executeMethodAsResponse(String uri, HttpMethod method, Map<String, String> headers)
			throws IOException {
		// These calls never send form params.
		return NetworkHelper.execMethodAsResponse(uri, method, authorize(headers), null);
	}

	/**
	 * Returns -1 when the request fails.
	 */
	public int executeMethodAsStatus(String uri, HttpMethod method, Map<String, String> headers) {
		return NetworkHelper.execMethodAsStatus(uri, method, authorize(headers), null);
	}

	/**
	 * Returns null when the request fails, the status is outside 2xx or the body is not XML.
	 */
	public Document executeGetMethodAsDom(String uri) {
		HttpResponse response = null;
		try {
			response = executeMethodAsResponse(uri, new NetworkHelper.GetMethod(), null);
			HttpEntity entity = response.getEntity();
			// Parses only when there is an entity and the status is 2xx; anything else falls
			// through to return null.
			if (entity != null && NetworkHelper.isSuccessCode(response.getStatusLine().getStatusCode())) {
				InputStream in = entity.getContent();
				try {
					// The stream is closed in the inner finally even when parse throws.
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when requesting sugarsync resource " + uri, e);
		} finally {
			// Runs on every path, including when the request threw and response is still null.
			NetworkHelper.consumeResponse(response);
		}
		return null;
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
		// Unlike BoxHelper2, the header value is the bare access token, with no "Bearer " prefix.
		headers.put("Authorization", info.accessToken);
		return headers;
	}

	/**
	 * Refreshes when 60 000 ms or less remain, then writes the record back so the new token
	 * survives restarts.
	 */
	private void checkExpiration() {
		// An expiration of 0, as in a record never refreshed or after an unreadable body, always
		// triggers a refresh.
		if (info.expiration - System.currentTimeMillis() <= 60 * 1000) {
			// The result is ignored: on failure the old token stays, the record is still saved,
			// and the next call tries again.
			refreshAccessToken(info);

			FileDBHelper helper = new FileDBHelper(context);
			NetworkDAO dao = new NetworkDAO(helper);
			dao.update(info);
			helper.close();
		}
	}

	/**
	 * The access token is the url in the Location header; the body gives its expiration. On
	 * failure info is left unchanged and false is returned.
	 */
	private static boolean refreshAccessToken(SugarSyncInfo info) {
		String content = String.format(AUTHORIZATION_TEMPLATE, escapeXml(ACCESS_KEY_ID), escapeXml(PRIVATE_ACCESS_KEY),
				escapeXml(URI_APP_AUTHORIZATION + "/" + info.refreshToken));
		String[] body = new String[1];
		String accessToken = postForLocation(URI_AUTHORIZATION, content, body);
		if (accessToken == null) {
			return false;
		}

		info.accessToken = accessToken;
		// Setting 0 first means a failed parse cannot leave the previous expiration in place.
		info.expiration = 0;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body[0].getBytes("UTF-8")));
			// The new access token is already stored, so even when this parse fails the method
			// still returns true.
			info.expiration = NetworkHelper.parseRfc3339Timestamp(getNodeValue(doc, "expiration"));
		} catch (Exception e) {
			// An unreadable body leaves expiration at 0, so the next call refreshes again.
			Log.e("com.draravel.fm", "Error when reading sugarsync authorization: " + body[0], e);
		}
		return true;
	}

	/**
	 * POSTs the XML content and returns the Location header of a 2xx answer, or null. When body is
	 * given, its first element receives the response text.
	 */
	private static String postForLocation(String uri, String content, String[] body) {
		HttpResponse response = null;
		try {
			Map<String, String> headers = new HashMap<String, String>();
			// Declares the same UTF-8 charset the StringEntity uses to encode the content.
			headers.put("Content-Type", "application/xml; charset=UTF-8");
			response = NetworkHelper.execMethodAsResponse(uri,
					new NetworkHelper.PostMethod(new StringEntity(content, "UTF-8")), headers, null);

			int statusCode = response.getStatusLine().getStatusCode();
			Header location = response.getFirstHeader("Location");
			// Both a 2xx status and a Location header are needed; a 2xx answer without Location
			// also returns null.
			if (!NetworkHelper.isSuccessCode(statusCode) || location == null) {
				Log.e("com.draravel.fm", "Error when requesting post " + uri + " with status code " + statusCode);
				return null;
			}

			if (body != null) {
				// The body is read here, before the finally consumes the entity; a response with
				// no entity gives "".
				body[0] = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			}
			return location.getValue();
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when requesting post " + uri, e);
		} finally {
			// Also runs after a successful return, so the connection is always released.
			NetworkHelper.consumeResponse(response);
		}
		return null;
	}

	private static String escapeXml(String text) {
		if (text == null) {
			return "";
		}
		// "&" must be replaced first; otherwise the "&" in "&lt;" would itself become "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
