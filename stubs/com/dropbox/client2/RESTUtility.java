/*
 * Stand-in for the old Dropbox SDK's RESTUtility: the date parser the app calls, and the HTTP plumbing of
 * the stand-in SDK (OAuth 1 PLAINTEXT requests to the API v1 hosts, or under ${replacement.server}/<host>/).
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

    public static final String API_HOST = "api.dropbox.com";
    public static final String CONTENT_HOST = "api-content.dropbox.com";
    public static final String WEB_HOST = "www.dropbox.com";

    /**
     * Dates as the server writes them, e.g. "Tue, 19 Jul 2011 21:55:38 +0000". Null if unreadable.
     */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * https://host/path, or ${replacement.server}/host/path when that system property is set.
     */
    public static String url(String host, String path) {
        String server = System.getProperty("replacement.server");
        if (server == null || server.length() == 0)
            return "https://" + host + path;
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/" + host + path;
    }

    /**
     * Percent-encodes a Dropbox path for a URL, keeping its slashes.
     */
    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-._~".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Opens (without connecting) a request to host and path; params are name, value pairs for the query
     * (null values are left out). Signed with the app's keys and the token, if there is one.
     */
    public static HttpURLConnection request(String method, String host, String path, AppKeyPair app,
            String tokenKey, String tokenSecret, String... params) throws DropboxException {
        StringBuilder url = new StringBuilder(url(host, path));
        char sep = '?';
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                url.append(sep).append(params[i]).append('=').append(encode(params[i + 1]));
                sep = '&';
            }
        }

        StringBuilder auth = new StringBuilder("OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"");
        auth.append(", oauth_consumer_key=\"").append(encode(app.key)).append('"');
        if (tokenKey != null)
            auth.append(", oauth_token=\"").append(encode(tokenKey)).append('"');
        auth.append(", oauth_signature=\"").append(encode(app.secret)).append("&")
                .append(tokenSecret == null ? "" : encode(tokenSecret)).append('"');

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", auth.toString());
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(60 * 1000);
            return conn;
        } catch (IOException e) {
            throw new DropboxException("Can't open " + url, e);
        }
    }

    /**
     * The answer's body; an error status becomes a DropboxException with the server's message.
     */
    public static InputStream execute(HttpURLConnection conn) throws DropboxException {
        try {
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300)
                return conn.getInputStream();

            String message = "";
            InputStream err = conn.getErrorStream();
            if (err != null) {
                message = readString(err);
                try {
                    message = JsonParser.parseString(message).getAsJsonObject().get("error").getAsString();
                } catch (RuntimeException e) {
                    // not a JSON error, keep the text
                }
            }
            conn.disconnect();
            throw new DropboxException(code + " " + conn.getRequestMethod() + " " + conn.getURL().getPath() + ": " + message);
        } catch (IOException e) {
            conn.disconnect();
            throw new DropboxException("Request failed: " + conn.getURL(), e);
        }
    }

    public static JsonObject executeJson(HttpURLConnection conn) throws DropboxException {
        String text = executeString(conn);
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DropboxException("Bad answer from " + conn.getURL(), e);
        }
    }

    public static String executeString(HttpURLConnection conn) throws DropboxException {
        try {
            return readString(execute(conn));
        } catch (IOException e) {
            throw new DropboxException("Request failed: " + conn.getURL(), e);
        }
    }

    private static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
