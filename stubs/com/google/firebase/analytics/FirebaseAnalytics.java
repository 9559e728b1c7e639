/*
 * STAND-IN for Firebase Analytics (com.google.firebase:firebase-analytics), which needs the
 * google-services configuration and Google's servers. It sends nothing anywhere: while
 * collection is enabled, each event and screen is written to the Android log (tag
 * "FirebaseAnalytics"); while it is disabled (the default, as in the real SDK once the app turns
 * it off) calls are dropped. trackEvent(category, action) is the app's own two-string event form.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.i(TAG, "screen " + screenName + " ("
                    + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
        }
    }

    public void trackEvent(String category, String action) {
        if (collectionEnabled) {
            Log.i(TAG, "event " + category + "/" + action);
        }
    }
}
