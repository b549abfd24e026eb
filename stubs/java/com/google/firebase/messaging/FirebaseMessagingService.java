package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for firebase-messaging's FirebaseMessagingService (not served): the service that
 * Firebase's push host, absent here, hands each received message to through onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {
    /** Called by the push host with each message delivered to this device. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
