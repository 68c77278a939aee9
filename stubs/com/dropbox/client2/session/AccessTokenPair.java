/*
 * Stand-in for the old Dropbox SDK's AccessTokenPair: an account's OAuth 1 token and secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
