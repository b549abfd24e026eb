/*
 * Dialog button handler that sends the user to the system location-source settings screen.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.util.Objects;

public final class LocationSettingsClickListener implements DialogInterface.OnClickListener
{
    public final ReportFragment host;
    
    public LocationSettingsClickListener(final ReportFragment host) {
        this.host = host;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        Objects.requireNonNull(this.host);
        // The host's activity starts the settings screen, so it must not be null when the button
        // is pressed.
        this.host.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
