package com.twilio.chat;

import android.util.Log;

/**
 * Stand-in for Twilio Programmable Chat's CallbackListener (see ChatClient): the outcome of an
 * operation with a result. Called on the main thread.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
        Log.w("TwilioChat", "operation failed: " + errorInfo.getMessage());
    }
}
