package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, an outside service that is not rebuilt here: it keeps the
 * session settings the app gives it and sends nothing anywhere.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private long minimumSessionDuration;
    private long sessionTimeoutDuration;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setMinimumSessionDuration(long milliseconds) {
        minimumSessionDuration = milliseconds;
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        sessionTimeoutDuration = milliseconds;
    }
}
