// Stands in for com.google.firebase.FirebaseApp (Firebase SDK, not served outside Google's Maven): initializeApp only.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
