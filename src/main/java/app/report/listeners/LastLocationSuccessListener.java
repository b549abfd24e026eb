/*
 * Completes a last-location request by passing the fix to the screen's onMyLocationClick, only
 * when the task succeeded and actually holds a location.
 */
package app.report.listeners;

import android.location.Location;

import com.calvivex.app.PostReportPages.SelectLocationScreen;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Places the report marker at the last known location once it is known.
 */
public final class LastLocationSuccessListener implements OnCompleteListener<Location> {

    public final SelectLocationScreen screen;

    public LastLocationSuccessListener(final SelectLocationScreen host) {
        screen = host;
    }

    @Override
    public void onComplete(final Task<Location> task) {
        // A task can succeed and still hold null when no fix is known yet; in that case, and on
        // failure, nothing happens.
        if (task.isSuccessful() && task.getResult() != null) {
            screen.onMyLocationClick(task.getResult());
        }
    }
}
