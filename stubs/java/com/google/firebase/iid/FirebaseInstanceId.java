package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for firebase-iid's FirebaseInstanceId: the served library needs Google Play services on
 * the device and Firebase's servers, both absent here. It mints one push token for the app's install
 * (this process) and gives the same one after.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Always a random UUID, never null, while Firebase's getToken can return null.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
