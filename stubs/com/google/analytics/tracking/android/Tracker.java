/*
 * Stands in for the Google Analytics v2 Tracker (not available): events go nowhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
