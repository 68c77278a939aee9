/*
 * Stand-in for the old Dropbox SDK's Session: the app's keys, the account's token and the access type.
 */
package com.dropbox.client2.session;

public interface Session {

    /**
     * Only full Dropbox access: its paths start at the root named "dropbox".
     */
    enum AccessType {
        DROPBOX("dropbox");

        public final String root;

        AccessType(String root) {
            this.root = root;
        }
    }

    AppKeyPair getAppKeyPair();

    AccessTokenPair getAccessTokenPair();

    AccessType getAccessType();
}
