/*
 * Applies the incident state filter chosen in a list dialog. The chosen label is compared with
 * four string resources, and a match stores the state code in the session, changes the filter icon
 * and reloads the incidents. When there is no network, a message dialog is shown and no reload
 * happens, though the new state and icon are already in place.
 */
package app.feed.listeners;

import android.content.DialogInterface;
import android.net.ConnectivityManager;

import app.media.util.MediaUtils;
import app.service.SessionManager;
import com.calvivex.app.Feeds.ShowPublicUserIncidents;
import com.calvivex.app.R;

public class StateFilterDialogListener implements DialogInterface.OnClickListener {
	public final ShowPublicUserIncidents screen;
	public final String[] stateLabels;
	public final ConnectivityManager connectivityManager;

	public StateFilterDialogListener(ShowPublicUserIncidents screen, String[] stateLabels, ConnectivityManager connectivityManager) {
		this.screen = screen;
		this.stateLabels = stateLabels;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Labels map to codes in order: all is 0, open is 1, pending is 2 and cleared is 3, each
		// with its own marker drawable.
		if (screen.getResources().getString(R.string.all_state).equals(stateLabels[which])) {
			dialog.dismiss();
			SessionManager.getInstance(screen.context).setMapState(0);
			screen.feedTypeIcon.setBackground(screen.getResources().getDrawable(R.drawable.all_pins_white));

			// This check comes after the state is saved and the icon is changed, so going offline
			// still keeps the new choice.
			if (!MediaUtils.isNetworkConnected(connectivityManager)) {
				MediaUtils.createMessageDialog(screen.getString(R.string.no_internet_access), screen.context).show();
				return;
			}
		} else if (screen.getResources().getString(R.string.open_state).equals(stateLabels[which])) {
			dialog.dismiss();
			SessionManager.getInstance(screen.context).setMapState(1);
			screen.feedTypeIcon.setBackground(screen.getResources().getDrawable(R.drawable.red_marker));

			if (!MediaUtils.isNetworkConnected(connectivityManager)) {
				MediaUtils.createMessageDialog(screen.getString(R.string.no_internet_access), screen.context).show();
				return;
			}
		} else if (screen.getResources().getString(R.string.pend_state).equals(stateLabels[which])) {
			dialog.dismiss();
			SessionManager.getInstance(screen.context).setMapState(2);
			screen.feedTypeIcon.setBackground(screen.getResources().getDrawable(R.drawable.yellow_marker));
			if (!MediaUtils.isNetworkConnected(connectivityManager)) {
				MediaUtils.createMessageDialog(screen.getString(R.string.no_internet_access), screen.context).show();
				return;
			}
		} else if (screen.getResources().getString(R.string.cleared_state).equals(stateLabels[which])) {
			dialog.dismiss();
			SessionManager.getInstance(screen.context).setMapState(3);
			screen.feedTypeIcon.setBackground(screen.getResources().getDrawable(R.drawable.green_marker));
			if (!MediaUtils.isNetworkConnected(connectivityManager)) {
				MediaUtils.createMessageDialog(screen.getString(R.string.no_internet_access), screen.context).show();
				return;
			}
		} else {
			// A label that matches none of the four resources leaves the dialog open and changes
			// nothing.
			return;
		}
		// nextPage is cleared before the reload, so the earlier paging value is not reused for the
		// new filter.
		screen.nextPage = null;
		screen.loadIncidents();
	}
}
