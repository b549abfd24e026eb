/*
 * Runnable that, when run, shows a short toast with the unable-to-process message through the
 * MainActivity owning the given ApiRequestTask.
 */
package app.chat;

import android.widget.Toast;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

public final class UnableRequestToast implements Runnable {
    /**
     * Read only in run, for its mainActivity.
     */
    public final MainActivity.ApiRequestTask host;

    public UnableRequestToast(MainActivity.ApiRequestTask task) {
        this.host = task;
    }

    @Override
    public final void run() {
        MainActivity activity = this.host.mainActivity;
        // Shows unable_to_process_your_request as a short toast on the task's enclosing
        // MainActivity.
        Toast.makeText(activity.context, activity.getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
    }
}
