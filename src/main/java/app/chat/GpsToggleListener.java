package app.chat;

import android.content.Context;
import android.view.MenuItem;

import com.calvivex.app.R;

/**
 * Turns the location toggle off, then either starts tracking or asks for GPS.
 */
public final class GpsToggleListener implements d.g.a.b.k.b_2.g_2
{
    public final LocationMapFragment host;
    
    public GpsToggleListener(final LocationMapFragment host) {
        this.host = host;
    }
    
    @Override
    public final boolean i() {
        final LocationMapFragment host = this.host;
        host.locationEnabled = false;
        // Needs a menu with at least four items; index 3 is the toggle item.
        final MenuItem item = host.menu.getItem(3);
        final Context context = host.context;
        final Object compatState = b.h.c.a_2.a;
        item.setIcon(context.getDrawable(R.drawable.off_toggle));
        // Tracking starts only when the GPS provider is enabled. Otherwise the GPS dialog is
        // shown.
        if (host.locationManager.isProviderEnabled("gps")) {
            host.startLocationTracking();
        }
        else {
            host.gpsDialog.show();
        }
        // Always returns false.
        return false;
    }
}
