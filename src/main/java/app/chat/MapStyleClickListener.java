/*
 * Opens the map style chooser. It converts the stored style string into a list position and saves
 * that position in the fragment's selectedMapStyle. It then shows a cancelable single-choice
 * dialog over mapStyleOptions with that position checked. MapStyleDialogClickListener handles the
 * pick.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import com.calvivex.app.R;

import app.service.SessionManager;

public final class MapStyleClickListener implements View.OnClickListener {
    public final LocationMapFragment fragment;

    public MapStyleClickListener(LocationMapFragment fragment){
        this.fragment = fragment;
    }



    @Override
    public final void onClick(View v) {
        LocationMapFragment locationMapFragment = fragment;
        int mapstyle;
        // Positions are fixed: satellite 0, dynamic floorplans 1, static floorplans 2. The right
        // item is checked only if mapStyleOptions lists the strings in that order.
        if (SessionManager.getInstance(locationMapFragment.context).getMapStyle().equals(fragment.getResources().getString(R.string.satellite))) {
            mapstyle = 0;
            locationMapFragment.selectedMapStyle = mapstyle;
        } else {
            if (SessionManager.getInstance(locationMapFragment.context).getMapStyle().equals(fragment.getResources().getString(R.string.dynamicfloorplans))) {
                mapstyle = 1;
                locationMapFragment.selectedMapStyle = mapstyle;
            } else {
                if (SessionManager.getInstance(locationMapFragment.context).getMapStyle().equals(fragment.getResources().getString(R.string.staticfloorplans))) {
                    mapstyle = 2;
                    locationMapFragment.selectedMapStyle = mapstyle;
                } else {
                    // A stored style that matches none of the three gives -1, and AlertDialog then
                    // shows no item checked.
                    mapstyle = -1;
                    locationMapFragment.selectedMapStyle = mapstyle;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(locationMapFragment.context);
        builder.setTitle(fragment.getResources().getString(R.string.map_style));
        // Closing the dialog without a pick leaves the stored style and the map unchanged.
        builder.setCancelable(true);
        String[] arr = locationMapFragment.mapStyleOptions;
        builder.setSingleChoiceItems(arr, mapstyle, new MapStyleDialogClickListener(fragment));
        builder.create().show();
    }
}
