/*
 * Shows the loading dialog on the GoLiveFragment activity reached through a CheckAdminTask.
 * Nothing is caught here, so exceptions reach the caller.
 */
package app.chat;

import app.media.util.MediaUtils;

public final class ConnectivityRunnable implements Runnable {
    public final GoLiveFragment.CheckAdminTask activityHolder;

    public ConnectivityRunnable(GoLiveFragment.CheckAdminTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MediaUtils.showLoadingDialog(activityHolder.goLiveFragment.activity);
    }
}
