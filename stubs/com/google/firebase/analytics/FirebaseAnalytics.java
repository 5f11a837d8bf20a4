package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase Analytics, which the registry does not serve: it records nothing. */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
