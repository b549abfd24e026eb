/*
 * Shows the loading dialog on the MainActivity reached through a GoLiveTask. Any exception from
 * that call is printed and swallowed, so it never reaches whoever runs this Runnable.
 */
package app.chat;

import com.calvivex.app.HomePage.MainActivity;

import app.media.util.MediaUtils;

public final class ConnectivityCheckRunnable implements Runnable {
    public final MainActivity.GoLiveTask activityHolder;

    public ConnectivityCheckRunnable(MainActivity.GoLiveTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity.GoLiveTask outerInstance = activityHolder;
        try {
            MediaUtils.showLoadingDialog(outerInstance.mainActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
