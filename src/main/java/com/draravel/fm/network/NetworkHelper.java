/*
 * Sends HTTP requests through one shared Apache HttpClient and turns the replies into a raw
 * response, a status code or a Gson JsonObject. In execMethodAsResponse, query parameters are
 * appended to the URI, the URI is passed through ConflictCommons.getServiceUrl, an HttpMethod
 * strategy builds the request, headers are added, and the request runs on the lazily built client.
 * execMethodAsJson and execMethodAsStatus wrap that path and turn errors into null or
 * STATUS_CODE_ERROR. execPostAsJson instead sends its parameters as a form body. openURLConnection
 * bypasses the shared client, and parseRfc3339Timestamp converts timestamps to epoch milliseconds.
 */
package com.draravel.fm.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.conflit.check.ConflictCommons;
import com.draravel.fm.core.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {
	/**
	 * Serves as both the connect timeout and the socket read timeout: 60 * 1000 = 60000 ms, one
	 * minute.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;
	/**
	 * execMethodAsStatus returns this when the request throws or the response carries no status
	 * line.
	 */
	public static final int STATUS_CODE_ERROR = -1;
	public static final int STATUS_CODE_CREATED = 201;
	public static final int STATUS_CODE_OK = 200;
	public static final int STATUS_RESUME_INCOMPLETE = 308;

	// Singleton HttpClient instance
	private static HttpClient httpClient;

	/**
	 * Builds the client on the first call and returns that same instance on later calls. A
	 * ThreadSafeClientConnManager pools up to 100 connections for concurrent callers, with http on
	 * port 80 and https on 443.
	 */
	private static HttpClient getHttpClient() {
		if (httpClient == null) {

			HttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params,
					SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			httpClient = new DefaultHttpClient(cm, params);
		}
		return httpClient;
	}

	/**
	 * The caller owns the returned response and should drain its entity, for example with
	 * consumeResponse, so the pooled connection is freed. Parameters are appended exactly as
	 * given, so keys and values must already be encoded for a query string.
	 */
	public static HttpResponse execMethodAsResponse(String uri,
			HttpMethod method, Map<String, String> headers,
			Map<String, String> params) throws IOException {
		// Set params
		if (params != null && !params.isEmpty()) {
			StringBuilder uriBuilder = new StringBuilder(uri);
			// Chooses the separator from the existing URI: {a=1} on "files" gives "files?a=1", and
			// on "files?x=2" gives "files?x=2&a=1".
			if (!uri.contains("?")) {
				uriBuilder.append('?');
			} else {
				uriBuilder.append('&');
			}

			Iterator<Entry<String, String>> iter = params.entrySet().iterator();
			// The first pair is written before the loop so that '&' appears only between pairs.
			// The non-empty check above guarantees that next() has an element.
			Entry<String, String> param = iter.next();
			uriBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			while (iter.hasNext()) {
				Entry<String, String> nextParam = iter.next();
				uriBuilder.append('&').append(nextParam.getKey()).append('=')
						.append(nextParam.getValue());
			}
			uri = uriBuilder.toString();
		}

		// Parameters are added before getServiceUrl runs, so that call receives the complete URI.
		HttpUriRequest request = method.createRequest(ConflictCommons.getServiceUrl(uri));

		if (headers != null) {
			for (Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}

		return getHttpClient().execute(request);
	}

	// Opens the URI with HttpURLConnection; closing the stream disconnects
	public static InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		URL url = new URL(ConflictCommons.getServiceUrl(uri));

		// System.setProperty affects every later HttpURLConnection in the process, and nothing
		// here sets it back.
		if (Constants.API_LEVEL < 8) {
			System.setProperty("http.keepAlive", "false");
		}
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		if (headers != null) {
			for (Entry<String, String> header : headers.entrySet()) {
				conn.addRequestProperty(header.getKey(), header.getValue());
			}
		}

		// The returned stream is the caller's only handle to conn, so closing it is the only way
		// to disconnect. getInputStream throws an IOException when the connection or the request
		// fails.
		return new BufferedInputStream(conn.getInputStream()) {
			@Override
			public void close() throws IOException {
				super.close();
				if (conn != null) {
					conn.disconnect();
				}
			}
		};
	}

	/**
	 * Sends params as a URL-encoded form body instead of a query string, adds no headers, and
	 * returns only the entity, so the status code is never checked. Null params send a POST with
	 * no body.
	 */
	private static HttpEntity execPostAsEntity(String uri,
			Map<String, String> params) throws IOException {
		HttpPost post = new HttpPost(ConflictCommons.getServiceUrl(uri));
		if (params != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (Entry<String, String> param : params.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(param.getKey(), param
						.getValue()));
			}

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}

		HttpResponse response = getHttpClient().execute(post);

		return response.getEntity();
	}

	/**
	 * Returns a parsed object only for a reply with a body that is either 2xx or has no status
	 * line, and whose text is non-empty. Every other outcome gives null: no entity, non-2xx, empty
	 * text, a body that is not a JSON object, or any exception. Exceptions are logged with the
	 * body if it was read.
	 */
	public static JsonObject execMethodAsJson(String uri, HttpMethod method,
			Map<String, String> headers, Map<String, String> params) {
		String message = null;

		try {
			HttpResponse response = execMethodAsResponse(uri, method, headers,
					params);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}

			// Check status code
			if (response.getStatusLine() != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (!isSuccessCode(statusCode)) {
					// Drains the rejected body so the pooled connection can be reused.
					consumeResponse(response);
					return null;
				}
			}

			// message is declared before the try so the catch can log the body when parsing fails;
			// for example, a body of [1,2] makes getAsJsonObject throw.
			message = EntityUtils.toString(entity, Constants.ENCODING);
			if (message != null && message.length() != 0) {
				JsonParser parser = new JsonParser();
				return parser.parse(message).getAsJsonObject();
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when requesting " + method.toString()
					+ " " + uri
					+ (message == null ? ":" : " with response message:\n"
							+ message), e);
		}

		return null;

	}

	/**
	 * Inclusive 2xx range: 200 and 201 pass, while 199 and 308 (STATUS_RESUME_INCOMPLETE) do not.
	 */
	public static boolean isSuccessCode(int statusCode) {
		return statusCode >= 200 && statusCode <= 299;
	}

	/**
	 * Returns the HTTP code of any reply, success or failure, and -1 on exception or a missing
	 * status line. The body is drained in finally, so this suits requests whose body is not
	 * needed.
	 */
	public static int execMethodAsStatus(String uri, HttpMethod method,
			Map<String, String> headers, Map<String, String> params) {
		int statusCode = STATUS_CODE_ERROR;
		StatusLine status = null;
		HttpResponse response = null;

		try {
			response = execMethodAsResponse(uri, method, headers, params);

			status = response.getStatusLine();
			if (status != null) {
				statusCode = status.getStatusCode();
			}

		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when requesting " + method.toString()
					+ " " + uri + ": ", e);
			if (status != null) {
				statusCode = status.getStatusCode();
			}
		} finally {
			consumeResponse(response);
		}

		return statusCode;
	}

	/**
	 * Like execMethodAsJson, failures give null, but there is no status check, so any non-empty
	 * body is parsed whatever its code.
	 */
	public static JsonObject execPostAsJson(String uri,
			Map<String, String> params) {
		String message = null;
		try {
			HttpEntity entity = execPostAsEntity(uri, params);

			if (entity == null) {
				return null;
			}

			message = EntityUtils.toString(entity, Constants.ENCODING);
			if (message != null && message.length() != 0) {
				JsonParser parser = new JsonParser();
				return parser.parse(message).getAsJsonObject();
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm",
					"Error when requesting post "
							+ uri
							+ (message == null ? ":"
									: " with response message:\n" + message), e);
		}

		return null;
	}

	/**
	 * Discards the rest of the body so the connection goes back to the pool. A null response or
	 * entity does nothing, and IOExceptions are ignored.
	 */
	public static void consumeResponse(HttpResponse response) {
		if (response != null && response.getEntity() != null) {
			try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
			}
		}
	}

	public static class GetMethod implements HttpMethod {
		@Override
		public HttpUriRequest createRequest(String uri) {
			return new HttpGet(uri);
		}
	}

	/**
	 * The entity is optional; the no-argument form sends a POST with no body.
	 */
	public static class PostMethod implements HttpMethod {
		private HttpEntity entity;

		public PostMethod() {
		}

		public PostMethod(HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public HttpUriRequest createRequest(String uri) {
			HttpPost post = new HttpPost(uri);
			if (entity != null) {
				post.setEntity(entity);
			}
			return post;
		}
	}

	public static class PatchMethod implements HttpMethod {
		private HttpEntity entity;

		public PatchMethod(HttpEntity entity) {
			this.entity = entity;
		}

		/**
		 * The request is an anonymous HttpEntityEnclosingRequestBase whose getMethod returns
		 * "PATCH". Unlike HttpPost and HttpPut, it takes no URI in a constructor, so setURI
		 * supplies it.
		 */
		@Override
		public HttpUriRequest createRequest(String uri) {
			HttpEntityEnclosingRequestBase patch = new HttpEntityEnclosingRequestBase() {

				@Override
				public String getMethod() {
					return "PATCH";
				}

			};
			// URI.create throws IllegalArgumentException for a malformed URI. execMethodAsResponse
			// passes that on, while the wrappers catch it as an Exception.
			patch.setURI(URI.create(uri));
			if (entity != null) {
				patch.setEntity(entity);
			}
			return patch;
		}
	}

	public static class PutMethod implements HttpMethod {
		private HttpEntity entity;

		public PutMethod() {
		}

		public PutMethod(HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public HttpUriRequest createRequest(String uri) {
			HttpPut put = new HttpPut(uri);
			if (entity != null) {
				put.setEntity(entity);
			}
			return put;
		}
	}

	public static class DeleteMethod implements HttpMethod {
		public HttpUriRequest createRequest(String uri) {
			return new HttpDelete(uri);
		}
	}

	/**
	 * Keeps execMethodAsResponse independent of the HTTP verb: each implementation turns the final
	 * URI into its request and attaches any entity it was built with.
	 */
	public interface HttpMethod {
		HttpUriRequest createRequest(String uri);
	}

	/**
	 * Returns 0 when any step fails, including a null or unparsable string. A trailing 'Z' is read
	 * as UTC; any other string must end in a ±hh:mm offset. Each branch tries whole seconds first,
	 * then the six-digit fraction pattern.
	 */
	public static long parseRfc3339Timestamp(String datestring) {
		long time = 0;
		try {
			if (datestring.endsWith("Z")) {
				Date date;

				try {
					SimpleDateFormat format = new java.text.SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					// "2011-03-04T10:20:30.5Z" fails here because after the seconds the pattern
					// expects 'Z' and finds '.', which sends control to the fallback.
					date = format.parse(datestring);
				} catch (java.text.ParseException e) {
					// Fall back to fractional seconds

					SimpleDateFormat format = new java.text.SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
					format.setLenient(true);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = format.parse(datestring);
				}

				time = date.getTime();

			} else {
				// Removes the colon from the trailing offset so the 'Z' pattern accepts it. For
				// example, "2011-03-04T10:20:30-05:00" becomes "2011-03-04T10:20:30-0500". The
				// offset starts at the last '+' or '-', as a '-' also separates the date's parts.
				int sign = Math.max(datestring.lastIndexOf('+'), datestring.lastIndexOf('-'));
				String firstpart = datestring.substring(0, sign);

				// An offset without a colon, or a string without '+' or '-', makes a substring
				// index -1, so the exception is caught and 0 is returned.
				String secondpart = datestring.substring(sign);
				secondpart = secondpart.substring(0,
						secondpart.indexOf(':'))
						+ secondpart.substring(secondpart.indexOf(':') + 1);

				String combined = firstpart + secondpart;

				Date date;

				// No time zone is set because the parsed offset fixes the instant.
				SimpleDateFormat format = new java.text.SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");

				try {
					date = format.parse(combined);
				} catch (java.text.ParseException e) {
					// Fall back to fractional seconds

					SimpleDateFormat format2 = new java.text.SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
					format2.setLenient(true);
					date = format2.parse(combined);
				}
				time = date.getTime();
			}
		} catch (Exception e) {
		}

		// 0 doubles as the failure value, so 1970-01-01T00:00:00Z parses to the same result as an
		// error.
		return time;
	}
}
