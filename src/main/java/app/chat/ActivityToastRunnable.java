package app.chat;

import com.calvivex.app.HomePage.MainActivity;

public final class ActivityToastRunnable implements Runnable {
    public final MainActivity.ApiRequestTask host;

    public ActivityToastRunnable(MainActivity.ApiRequestTask task) {
        this.host = task;
    }

    @Override
    public final void run() {
        MainActivity activity = this.host.this$0;
        // g_2.c is skipped while the enclosing MainActivity's activityContext is null.
        if (activity.activityContext != null) {
            d.g.i.x.a.g_2.c(activity);
        }
    }
}
