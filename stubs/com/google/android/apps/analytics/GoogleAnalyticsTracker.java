// Stand-in for Google Analytics v1's class
// com.google.android.apps.analytics.GoogleAnalyticsTracker, which can't be had here. It reports
// nothing: only the members the app calls.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Would start a session for the account, dispatching every so many seconds; does nothing. */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    /** Would record a page view; does nothing. */
    public void trackPageView(String pageUrl) {
    }
}
