/*
 * Applies the pin filter chosen in the map's state dialog. The tapped label is compared with four
 * resource strings. A match dismisses the dialog, saves a state number to the session and swaps
 * the icon of the second menu item. When online, it also drops the last response and clears the
 * map. When offline, the state and icon still change, but a no-internet message appears instead of
 * the clear.
 */
package app.chat;

import android.content.DialogInterface;

import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.service.SessionManager;

public class MapStateDialogListener implements DialogInterface.OnClickListener {
    public final MapHostFragment host;
    /**
     * Labels are in dialog order; the click index i picks the one to compare.
     */
    public final String[] stateLabels;

    public MapStateDialogListener(MapHostFragment mapViewFragment, String[] labels) {
        this.host = mapViewFragment;
        this.stateLabels = labels;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        MapHostFragment mapViewFragment;
        // Matching is by text, not index, so the mapping holds in any label order: all saves 0,
        // open 1, pending 2, cleared 3.
        if (this.host.getResources().getString(R.string.all_state).equals(this.stateLabels[i])) {
            dialogInterface.dismiss();
            SessionManager.getInstance(this.host.context).setMapState(0);
            this.host.menu.getItem(1).setIcon(this.host.context.getDrawable(R.drawable.all_pins_white));
            if (!MediaUtils.isNetworkConnected(this.host.connectivityManager)) {
                MediaUtils.createMessageDialog(this.host.getString(R.string.no_internet_access), this.host.context).show();
                return;
            }
            mapViewFragment = this.host;
        } else if (this.host.getResources().getString(R.string.open_state).equals(this.stateLabels[i])) {
            dialogInterface.dismiss();
            SessionManager.getInstance(this.host.context).setMapState(1);
            this.host.menu.getItem(1).setIcon(this.host.context.getDrawable(R.drawable.red_marker));
            if (!MediaUtils.isNetworkConnected(this.host.connectivityManager)) {
                MediaUtils.createMessageDialog(this.host.getString(R.string.no_internet_access), this.host.context).show();
                return;
            }
            mapViewFragment = this.host;
        } else if (this.host.getResources().getString(R.string.pend_state).equals(this.stateLabels[i])) {
            dialogInterface.dismiss();
            SessionManager.getInstance(this.host.context).setMapState(2);
            this.host.menu.getItem(1).setIcon(this.host.context.getDrawable(R.drawable.yellow_marker));
            if (!MediaUtils.isNetworkConnected(this.host.connectivityManager)) {
                MediaUtils.createMessageDialog(this.host.getString(R.string.no_internet_access), this.host.context).show();
                return;
            }
            mapViewFragment = this.host;
        } else if (!this.host.getResources().getString(R.string.cleared_state).equals(this.stateLabels[i])) {
            return;
        } else {
            dialogInterface.dismiss();
            SessionManager.getInstance(this.host.context).setMapState(3);
            this.host.menu.getItem(1).setIcon(this.host.context.getDrawable(R.drawable.green_marker));
            if (!MediaUtils.isNetworkConnected(this.host.connectivityManager)) {
                MediaUtils.createMessageDialog(this.host.getString(R.string.no_internet_access), this.host.context).show();
                return;
            }
            mapViewFragment = this.host;
        }
        // Runs only after a state has been saved and the network is up, so the map is cleared for
        // the newly chosen filter.
        mapViewFragment.lastResponse = null;
        mapViewFragment.clearMapAndMarkers();
    }
}
