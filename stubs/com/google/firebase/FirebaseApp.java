/*
 * STAND-IN for the Firebase core SDK (com.google.firebase:firebase-common), which needs the
 * google-services configuration and Google's servers. Only the member the app calls is here:
 * initializeApp keeps one instance per process and holds the application context.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }
}
