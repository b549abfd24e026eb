package app.report.listeners;

import android.widget.Toast;

import com.calvivex.app.PostReportPages.PostAnIncident;
import com.calvivex.app.R;

/**
 * Shows a toast when currently updated location is unknown.
 */
public final class UnknownLocationRunnable implements Runnable {

    /**
     * Host geocode task providing context.
     */
    public final PostAnIncident.GeocodeTask task;

    /**
     * Creates the runnable with a host task.
     *
     * @param host geocode task owning the activity
     */
    public UnknownLocationRunnable(final PostAnIncident.GeocodeTask host) {
        task = host;
    }

    /**
     * Displays an unknown-location toast.
     */
    @Override
    public void run() {
        // Reads context and resources through the task's outer activity, so that activity must
        // still be set on the task whenever this runs.
        Toast.makeText(task.outer.appContext,
                task.outer.getResources().getString(R.string.unknown_location),
                Toast.LENGTH_LONG).show();
    }
}
