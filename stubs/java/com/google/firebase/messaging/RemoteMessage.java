package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stands in for firebase-messaging's RemoteMessage (not served): a push message as the push host
 * hands it to FirebaseMessagingService, holding the data pairs its sender put in it.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
