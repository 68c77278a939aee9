/*
 * Stand-in for the Live SDK's LiveAuthClient: signs in with the OAuth endpoints of login.live.com (or the
 * replacement server, see LiveConnectClient.toServerUrl) instead of the SDK's WebView sign-in dialog.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK's client, it has no logout and no getSession, and it keeps no session of its own:
 * only the refresh token in the preferences outlives a call. The SDK's initialize overloads that
 * take scopes, or only a listener, are also absent.
 */
public class LiveAuthClient {
    private static final String AUTHORIZE_URL = "https://login.live.com/oauth20_authorize.srf";
    private static final String TOKEN_URL = "https://login.live.com/oauth20_token.srf";
    private static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    private static final String PREFERENCES = "com.microsoft.live";

    private final Context context;
    private final String clientId;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /**
     * Signs in for scopes on another thread; the listener is called on the caller's looper (the UI thread
     * of the activity) when it has one. The sign-in page answers at once, as after the user's consent.
     */
    public void login(Activity activity, final Iterable<String> scopes, final LiveAuthListener listener) {
        final Looper looper = Looper.myLooper();
        ThreadExecutor.THREAD_EXECUTOR.execute(new Runnable() {
            public void run() {
                Runnable callback;
                try {
                    StringBuilder scope = new StringBuilder();
                    for (String s : scopes) {
                        scope.append(scope.length() == 0 ? "" : " ").append(s);
                    }
                    final LiveConnectSession session = requestToken("grant_type=authorization_code&code="
                            + encode(authorize(scope.toString())));
                    callback = new Runnable() {
                        public void run() {
                            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
                        }
                    };
                } catch (final LiveAuthException e) {
                    callback = new Runnable() {
                        public void run() {
                            listener.onAuthError(e, null);
                        }
                    };
                }
                // A caller without a looper gets the listener on the worker thread, unlike the
                // SDK, whose sign-in listener runs on the main thread.
                if (looper != null) {
                    new Handler(looper).post(callback);
                } else {
                    callback.run();
                }
            }
        });
    }

    /**
     * Renews the session from the stored refresh token on another thread and stores the new refresh
     * token. Without a stored token the status is UNKNOWN; a token the endpoint refuses is cleared.
     */
    public void initialize(final LiveAuthListener listener, final Object userState) {
        final Thread caller = Thread.currentThread();
        ThreadExecutor.THREAD_EXECUTOR.execute(new Runnable() {
            public void run() {
                Runnable callback;
                String refreshToken = getRefreshTokenFromPreferences();
                try {
                    final LiveConnectSession session = refreshToken == null || refreshToken.length() == 0 ? null
                            : requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
                    if (session != null && session.getRefreshToken() != null) {
                        saveRefreshTokenToPerferences(session.getRefreshToken());
                    }
                    callback = new Runnable() {
                        public void run() {
                            listener.onAuthComplete(session == null ? LiveStatus.UNKNOWN : LiveStatus.CONNECTED,
                                    session, userState);
                        }
                    };
                } catch (final LiveAuthException e) {
                    // Only the token endpoint's refusal comes without a cause.
                    if (e.getCause() == null) {
                        clearRefreshTokenFromPreferences();
                    }
                    callback = new Runnable() {
                        public void run() {
                            listener.onAuthError(e, userState);
                        }
                    };
                }
                // The listener runs on the worker thread once the caller waits, not on the main
                // thread as in the SDK.
                LiveConnectClient.deliver(caller, callback);
            }
        });
    }

    protected boolean clearRefreshTokenFromPreferences() {
        return getPreferences().edit().remove("refresh_token").commit();
    }

    protected String getCookiesFromPreferences() {
        return getPreferences().getString("cookies", "");
    }

    protected String getRefreshTokenFromPreferences() {
        return getPreferences().getString("refresh_token", null);
    }

    protected boolean saveRefreshTokenToPerferences(String refreshToken) {
        return getPreferences().edit().putString("refresh_token", refreshToken).commit();
    }

    protected boolean saveCookiesToPreferences(Context context, String cookies) {
        return getPreferences().edit().putString("cookies", cookies).commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Asks the sign-in page for an authorization code; it answers with a redirect that carries it. */
    private String authorize(String scope) throws LiveAuthException {
        String url = AUTHORIZE_URL + "?client_id=" + encode(clientId) + "&scope=" + encode(scope)
                + "&response_type=code&display=android_phone&redirect_uri=" + encode(REDIRECT_URI);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(LiveConnectClient.toServerUrl(url))
                    .openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            String code = location == null ? null : queryParameter(location, "code");
            if (code == null) {
                String error = location == null ? null : queryParameter(location, "error_description");
                throw new LiveAuthException("Sign-in failed: " + (error != null ? error : status + " " + location));
            }
            return code;
        } catch (IOException e) {
            throw new LiveAuthException("Sign-in failed: " + e.getMessage(), e);
        }
    }

    /** Posts grant to the token endpoint and makes a session of the answer. */
    private LiveConnectSession requestToken(String grant) throws LiveAuthException {
        String form = "client_id=" + encode(clientId) + "&redirect_uri=" + encode(REDIRECT_URI) + "&" + grant;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(LiveConnectClient.toServerUrl(TOKEN_URL))
                    .openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() / 100 == 2 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            connection.disconnect();
            body = bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new LiveAuthException("Token request failed: " + e.getMessage(), e);
        }
        try {
            JSONObject json = new JSONObject(body);
            if (!json.has("access_token")) {
                throw new LiveAuthException(json.optString("error_description", json.optString("error", body)));
            }
            return new LiveConnectSession(json.getString("access_token"),
                    json.has("refresh_token") ? json.getString("refresh_token") : null);
        } catch (JSONException e) {
            throw new LiveAuthException("The token answer is not JSON: " + body, e);
        }
    }

    private static String queryParameter(String url, String name) throws UnsupportedEncodingException {
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
