package app.report.listeners;

import android.view.View;
import android.widget.ExpandableListView;

import com.calvivex.app.PostReportPages.SelectChannelToPost;

/**
 * Handles child row clicks in the expandable channel chooser.
 */
public final class ChannelChildClickListener implements ExpandableListView.OnChildClickListener {

    /**
     * Host activity.
     */
    public final SelectChannelToPost activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host selection screen
     */
    public ChannelChildClickListener(final SelectChannelToPost host) {
        activity = host;
    }

    /**
     * Returning false reports the click as unhandled, so the list's default child-click handling
     * still applies.
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v,
                                final int groupPosition, final int childPosition, final long id) {
        return false;
    }
}
