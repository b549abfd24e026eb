/*
 * Shows a short unable_to_process_your_request toast using the context and resources of the
 * ReportsTask's MainActivity. Because of Toast.show, it must run on a thread with a Looper.
 */
package app.chat;

import android.widget.Toast;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

public final class RequestErrorToastRunnable implements Runnable {
    public final MainActivity.ReportsTask activityHolder;

    public RequestErrorToastRunnable(MainActivity.ReportsTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity mainActivity = activityHolder.mainActivity;
        Toast.makeText(mainActivity.context, mainActivity.getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
    }
}
