// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase's analytics SDK), which no
// registry serves. Written from the app's callers: events are not sent anywhere; each is recorded to
// the log with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Records the event and its parameters to the log. */
    public void logEvent(String name, Bundle params) {
        // Sends nothing, unlike Firebase, which queues events for upload; here each event only
        // goes to the log.
        StringBuilder line = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
