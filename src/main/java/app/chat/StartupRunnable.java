/*
 * Dismisses the MediaUtils loading indicator with nothing caught. One shared instance is kept in a
 * static field.
 */
package app.chat;

import app.media.util.MediaUtils;

public final class StartupRunnable implements Runnable {
    public static final StartupRunnable instance = new StartupRunnable();



    @Override
    public final void run() {
        int status = MapHostFragment.IncidentsTask.status;
        MediaUtils.dismissLoading();
    }
}
