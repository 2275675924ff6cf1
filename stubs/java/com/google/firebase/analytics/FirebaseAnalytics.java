// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves: the app only asks for the instance, before its activity has a context, so it touches none.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }
}
