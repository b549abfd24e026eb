/*
 * Applies the style picked in the chooser by comparing the chosen option string with the three
 * style resources. Satellite changes the map type, saves the style and closes the dialog. Both
 * floorplan options close the dialog and check the network. When connected they save the style and
 * open their own activity with From set to MapPage. Otherwise they show the no-internet dialog and
 * keep the stored style.
 */
package app.chat;

import com.calvivex.app.Maps.WebviewLoader;
import com.calvivex.app.Maps.MicelloIndoor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.service.SessionManager;

public final class MapStyleDialogClickListener implements DialogInterface.OnClickListener {
    public final LocationMapFragment fragment;

    public MapStyleDialogClickListener(LocationMapFragment fragment){
        this.fragment = fragment;
    }



    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LocationMapFragment locationMapFragment = fragment;
        // Matching is by string, so here the order of mapStyleOptions does not matter. An option
        // that matches none of the three does nothing, and the dialog stays open.
        if (fragment.getResources().getString(R.string.satellite).equals(fragment.mapStyleOptions[which])) {
            locationMapFragment.map.setMapType(2);
            SessionManager.getInstance(locationMapFragment.context).setMapStyle(fragment.getResources().getString(R.string.satellite));
            dialog.dismiss();
        } else {
            if (fragment.getResources().getString(R.string.dynamicfloorplans).equals(fragment.mapStyleOptions[which])) {

                // The chooser closes whether or not the network check passes.
                dialog.dismiss();
            if (MediaUtils.isNetworkConnected((ConnectivityManager) fragment.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                // The style is saved only once the network check passes. After a failure,
                // MapStyleClickListener still finds the previous style next time.
                SessionManager.getInstance(locationMapFragment.context).setMapStyle(fragment.getResources().getString(R.string.dynamicfloorplans));
                Intent intent = new Intent(fragment.getContext(), MicelloIndoor.class);
                // Both floorplan activities get the same From extra, MapPage.
                intent.putExtra("From", "MapPage");
                fragment.startActivity(intent);
                return;
            }
            MediaUtils.showNoInternetDialog(fragment.context);
            return;
            } else if (fragment.getResources().getString(R.string.staticfloorplans).equals(fragment.mapStyleOptions[which])) {
                dialog.dismiss();
                if (MediaUtils.isNetworkConnected((ConnectivityManager) fragment.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    Intent intent = new Intent(fragment.getContext(), WebviewLoader.class);
                    intent.putExtra("From", "MapPage");
                    fragment.startActivity(intent);
                    SessionManager.getInstance(locationMapFragment.context).setMapStyle(fragment.getResources().getString(R.string.staticfloorplans));
                    return;
                }
                MediaUtils.showNoInternetDialog(fragment.context);
                return;
            }
        }
    }
}
