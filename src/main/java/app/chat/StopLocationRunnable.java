/*
 * Shared runnable that stops location updates; a NullPointerException is caught and printed, so
 * the calling thread carries on.
 */
package app.chat;

import app.media.util.MediaUtils;

public final class StopLocationRunnable implements Runnable {
    public static final StopLocationRunnable INSTANCE = new StopLocationRunnable();

    @Override // java.lang.Runnable
    public final void run() {
        try {
            MediaUtils.stopLocationUpdates();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
