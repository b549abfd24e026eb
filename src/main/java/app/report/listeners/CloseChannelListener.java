package app.report.listeners;

import android.view.View;

import com.calvivex.app.PostReportPages.SelectChannelToPost;

/**
 * Closes the channel selection screen.
 */
public final class CloseChannelListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final SelectChannelToPost activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host selection screen
     */
    public CloseChannelListener(final SelectChannelToPost host) {
        activity = host;
    }

    /**
     * Finishes the screen without changing selection.
     *
     * @param view triggered view
     */
    @Override
    public void onClick(final View view) {
        // No result is set here, so a caller waiting for one gets the activity's current result,
        // canceled by default.
        activity.finish();
    }
}
