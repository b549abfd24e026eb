/*
 * Handles a pick from the feed-mode list shown on MapHostFragment. The tapped option's text is
 * compared with five string resources, each mapped to a feed mode from 0 to 4. That mode is stored
 * through SessionManager and shown as the icon of the first menu item. When the network is up, the
 * fragment's feedItems is cleared and loadFeed runs; when it is down, a no-internet message dialog
 * shows instead. The bubble mode also needs LocationTracker to report GPS ready.
 */
package app.chat;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.service.LocationTracker;
import app.service.SessionManager;

public class GeoModeSelectListener implements DialogInterface.OnClickListener {
    public final MapHostFragment screen;
    public final String[] options;

    public GeoModeSelectListener(MapHostFragment mapHost, String[] strArr) {
        this.screen = mapHost;
        this.options = strArr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Assigned only on the online path of each branch; every other path returns before the
        // reload.
        MapHostFragment chatActivity;
        // Options are matched by their displayed text, so the options array must hold the same
        // strings as these resources.
        if (this.screen.getResources().getString(R.string.my_geo).equals(this.options[which])) {
            dialog.dismiss();
            // The mode and menu icon are changed before the network check, so they stay changed even
            // when the feed is not reloaded.
            SessionManager.getInstance(this.screen.context).setFeedMode(0);
            this.screen.menu.getItem(0).setIcon(this.screen.context.getDrawable(R.drawable.my_geo_white));
            if (!MediaUtils.isNetworkConnected(this.screen.connectivityManager)) {
                MediaUtils.createMessageDialog(this.screen.getString(R.string.no_internet_access), this.screen.context).show();
                return;
            } else {
                chatActivity = this.screen;
            }
        } else if (this.screen.getResources().getString(R.string.my_bubble).equals(this.options[which])) {
            dialog.dismiss();
            // GPS readiness is checked before anything is stored, so when GPS is not ready the
            // previous mode and icon remain and only a long warning toast shows.
            if (!new LocationTracker(this.screen.getContext()).gpsReady) {
                Toast toast = Toast.makeText(this.screen.context, this.screen.context.getString(R.string.gps_warning), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            SessionManager.getInstance(this.screen.context).setFeedMode(1);
            this.screen.menu.getItem(0).setIcon(this.screen.context.getDrawable(R.drawable.my_bubble_white));
            if (!MediaUtils.isNetworkConnected(this.screen.connectivityManager)) {
                MediaUtils.createMessageDialog(this.screen.getString(R.string.no_internet_access), this.screen.context).show();
                return;
            } else {
                chatActivity = this.screen;
            }
        } else if (this.screen.getResources().getString(R.string.my_world).equals(this.options[which])) {
            dialog.dismiss();
            // E.g. choosing the world option stores mode 2 and the my_world_white icon, then
            // reloads the feed if online.
            SessionManager.getInstance(this.screen.context).setFeedMode(2);
            this.screen.menu.getItem(0).setIcon(this.screen.context.getDrawable(R.drawable.my_world_white));
            if (!MediaUtils.isNetworkConnected(this.screen.connectivityManager)) {
                MediaUtils.createMessageDialog(this.screen.getString(R.string.no_internet_access), this.screen.context).show();
                return;
            } else {
                chatActivity = this.screen;
            }
        } else if (this.screen.getResources().getString(R.string.my_report).equals(this.options[which])) {
            dialog.dismiss();
            SessionManager.getInstance(this.screen.context).setFeedMode(3);
            this.screen.menu.getItem(0).setIcon(this.screen.context.getDrawable(R.drawable.my_reports_white));
            if (!MediaUtils.isNetworkConnected(this.screen.connectivityManager)) {
                MediaUtils.createMessageDialog(this.screen.getString(R.string.no_internet_access), this.screen.context).show();
                return;
            } else {
                chatActivity = this.screen;
            }
        } else if (!this.screen.getResources().getString(R.string.my_assignments).equals(this.options[which])) {
            // An option matching none of the five texts returns without dismissing the dialog or
            // changing the mode.
            return;
        } else {
            dialog.dismiss();
            SessionManager.getInstance(this.screen.context).setFeedMode(4);
            this.screen.menu.getItem(0).setIcon(this.screen.context.getDrawable(R.drawable.ic_assignment_ind_black_24dp));
            if (!MediaUtils.isNetworkConnected(this.screen.connectivityManager)) {
                MediaUtils.createMessageDialog(this.screen.getString(R.string.no_internet_access), this.screen.context).show();
                return;
            } else {
                chatActivity = this.screen;
            }
        }
        // The previous mode's items are dropped by setting feedItems to null before loadFeed runs.
        chatActivity.feedItems = null;
        chatActivity.loadFeed();
    }
}
