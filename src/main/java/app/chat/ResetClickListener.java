/*
 * Reset button of a map filter dialog. It turns the filter off, reloads the map data and closes
 * the dialog.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

public final class ResetClickListener implements View.OnClickListener {
    public final LocationMapFragment fragment;
    public final Dialog dialog;

    public ResetClickListener(LocationMapFragment fragment, Dialog dialog){
        this.fragment = fragment;
        this.dialog = dialog;
    }



    @Override
    public final void onClick(View view) {
        LocationMapFragment locationMapFragment = fragment;
        Dialog dialog = this.dialog;
        // The flag is cleared before loadMapData, so the reload runs with filtering off.
        locationMapFragment.isFilterEnabled = false;
        locationMapFragment.loadMapData();
        dialog.dismiss();
    }
}
