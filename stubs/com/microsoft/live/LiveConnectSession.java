/*
 * Stand-in for the Live SDK's LiveConnectSession: the tokens a sign-in or refresh handed out.
 */
package com.microsoft.live;

/**
 * Unlike the SDK's session, it holds no expiry time, scopes, token type or authentication token,
 * and it has no isExpired check.
 */
public class LiveConnectSession {
    private final String accessToken;
    private final String refreshToken;

    LiveConnectSession(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
