// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves: an instance that records nothing. Like the real one it belongs to the application, so it
// asks the given context for the application context.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private final Context application;

    private FirebaseAnalytics(Context application) {
        this.application = application;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }
}
