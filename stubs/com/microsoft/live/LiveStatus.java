/*
 * Stand-in for the Live SDK's LiveStatus: the state a LiveAuthClient reports to its listener.
 */
package com.microsoft.live;

/**
 * The SDK also has NOT_CONNECTED, which this stub lacks.
 */
public enum LiveStatus {
    /** Signed in: the session holds tokens. */
    CONNECTED,
    /** No stored refresh token, so nobody is signed in yet. */
    UNKNOWN
}
