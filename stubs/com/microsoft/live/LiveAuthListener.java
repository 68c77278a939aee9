/*
 * Stand-in for the Live SDK's LiveAuthListener: told when a sign-in or session refresh ends.
 */
package com.microsoft.live;

public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
