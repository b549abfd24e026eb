/*
 * Reacts to the map's my-location button by turning the host's location toggle off. It then starts
 * tracking or asks the user to enable GPS.
 */
package app.chat;

import android.content.Context;
import android.view.MenuItem;

import com.calvivex.app.R;
import com.google.android.gms.maps.GoogleMap;

public final class GpsToggleListener implements GoogleMap.OnMyLocationButtonClickListener
{
    public final LocationMapFragment host;
    
    public GpsToggleListener(final LocationMapFragment host) {
        this.host = host;
    }
    
    @Override
    public final boolean onMyLocationButtonClick() {
        final LocationMapFragment host = this.host;
        host.locationEnabled = false;
        // The toggle is the fourth menu item, at index 3. The menu must hold at least four items,
        // or getItem throws.
        final MenuItem item = host.menu.getItem(3);
        final Context context = host.context;
        item.setIcon(context.getDrawable(R.drawable.off_toggle));
        // "gps" is the platform's GPS provider name.
        if (host.locationManager.isProviderEnabled("gps")) {
            host.startLocationTracking();
        }
        else {
            host.locationTracker.showGpsSettingsDialog();
        }
        // Returning false lets the map run its default my-location behaviour after this handler.
        return false;
    }
}
