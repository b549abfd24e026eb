package com.twilio.chat;

import android.util.Log;

/**
 * Stand-in for Twilio Programmable Chat's StatusListener (see ChatClient): the outcome of an
 * operation with no result. Called on the main thread.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
        Log.w("TwilioChat", "operation failed: " + errorInfo.getMessage());
    }
}
