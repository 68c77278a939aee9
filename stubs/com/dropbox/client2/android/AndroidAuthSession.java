/*
 * Stand-in for the old Dropbox SDK's AndroidAuthSession. On a device startAuthentication opens the Dropbox
 * app or a browser where the user approves the app; here it takes a request token and approves it at the
 * sign-in page itself, so that finishAuthentication can trade it for an access token (OAuth 1, API v1).
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AndroidAuthSession implements Session {

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    /**
     * The request token approved by startAuthentication, until finishAuthentication trades it.
     */
    private volatile String[] requestToken;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    /**
     * Runs the sign-in on a thread of its own (no network on the caller's thread) and waits for it. A
     * failure leaves the session unauthenticated, as when the user turns the app down.
     */
    public void startAuthentication(Context context) {
        // The context is never used, unlike the SDK, which starts its sign-in activity with it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> token = form(RESTUtility.executeString(RESTUtility.request("POST",
                            RESTUtility.API_HOST, "/1/oauth/request_token", appKeyPair, null, null)));
                    String key = token.get("oauth_token");
                    RESTUtility.executeString(RESTUtility.request("GET", RESTUtility.WEB_HOST, "/1/oauth/authorize",
                            appKeyPair, null, null, "oauth_token", key));
                    requestToken = new String[] { key, token.get("oauth_token_secret") };
                } catch (DropboxException e) {
                    Log.e("com.dropbox.client2", "Dropbox sign-in failed", e);
                }
            }
        }, "Dropbox sign-in");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean authenticationSuccessful() {
        return requestToken != null;
    }

    /**
     * Trades the approved request token for the account's access token.
     */
    public void finishAuthentication() throws IllegalStateException {
        String[] request = requestToken;
        if (request == null)
            throw new IllegalStateException("Dropbox sign-in has not been approved");
        try {
            Map<String, String> token = form(RESTUtility.executeString(RESTUtility.request("POST",
                    RESTUtility.API_HOST, "/1/oauth/access_token", appKeyPair, request[0], request[1])));
            accessTokenPair = new AccessTokenPair(token.get("oauth_token"), token.get("oauth_token_secret"));
            requestToken = null;
        } catch (DropboxException e) {
            throw new IllegalStateException("Dropbox sign-in failed", e);
        }
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    /**
     * "a=1&b=2" as a map; the token answers come form-encoded.
     */
    private static Map<String, String> form(String text) throws DropboxException {
        Map<String, String> map = new HashMap<String, String>();
        try {
            for (String pair : text.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (map.get("oauth_token") == null || map.get("oauth_token_secret") == null)
            throw new DropboxException("No token in the answer: " + text);
        return map;
    }
}
