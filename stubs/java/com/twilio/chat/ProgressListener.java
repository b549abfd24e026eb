package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's ProgressListener (see ChatClient): progress of a media
 * upload or download.
 */
public abstract class ProgressListener {
    public abstract void onStarted();

    public abstract void onProgress(long bytes);

    public abstract void onCompleted(String mediaSid);
}
