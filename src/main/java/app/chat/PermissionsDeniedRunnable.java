/*
 * Shows a long toast with the permissions_denied string for the activity held by a ReportsTask.
 * NavigateToFragmentRunnable posts it.
 */
package app.chat;

import android.widget.Toast;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

public final class PermissionsDeniedRunnable implements Runnable {
    public final MainActivity.ReportsTask activityHolder;

    public PermissionsDeniedRunnable(MainActivity.ReportsTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity mainActivity = activityHolder.mainActivity;
        // The check happens again when the Runnable runs, because the activity may stop between
        // posting and running.
        if (!mainActivity.isStopped) {
            Toast.makeText(mainActivity.context, mainActivity.getResources().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
        }
    }
}
