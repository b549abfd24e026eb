package app.chat;

import com.calvivex.app.HomePage.MainActivity;

import app.media.util.MediaUtils;

public final class ActivityToastRunnable implements Runnable {
    public final MainActivity.ApiRequestTask host;

    public ActivityToastRunnable(MainActivity.ApiRequestTask task) {
        this.host = task;
    }

    @Override
    public final void run() {
        MainActivity activity = this.host.mainActivity;
        // The loading dialog is skipped while the enclosing MainActivity's context is null.
        if (activity.context != null) {
            MediaUtils.showLoadingDialog(activity);
        }
    }
}
