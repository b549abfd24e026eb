/*
 * Formats a list of locations as report text and saves it to the default shared preferences under
 * "location-update-result". On Android O and later the constructor also registers the notification
 * channel LOCATION_UPDATES_RESULT, printing errors instead of throwing. saveReport() puts a
 * pluralized count and the current date and time ahead of one coordinate pair per line.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calvivex.app.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class LocationUpdateNotifier {

    public NotificationManager notificationManager;
    public Context context;
    public List<Location> locations;

    public LocationUpdateNotifier(Context context, List<Location> locations) {
        try {
            this.context = context;
            this.locations = locations;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                // The channel id and visible name are the same string; creating an existing
                // channel again on a later construction does not reset the user's settings for it.
                NotificationChannel notificationChannel = new NotificationChannel("LOCATION_UPDATES_RESULT", "LOCATION_UPDATES_RESULT", importance);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves location result as a string to {@link android.content.SharedPreferences}.
     */
    public void saveReport() {
        // apply() saves in the background, and each call replaces the earlier report. Two
        // locations give the count text, ": ", the date, then "(1.0, 2.0)" and "(3.0, 4.0)" on
        // separate lines.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("location-update-result", context.getResources().getQuantityString(
                        R.plurals.num_locations_reported, locations.size(), locations.size())
                        + ": " + DateFormat.getDateTimeInstance().format(new Date()) + "\n" + getLocationResultString())
                .apply();
    }

    /**
     * Returns the location result as a string.
     */
    private String getLocationResultString() {
        // An empty list gives the unknown_location string instead of an empty coordinate list.
        if (locations.isEmpty()) {
            return context.getString(R.string.unknown_location);
        }
        StringBuilder sb = new StringBuilder();
        for (Location location : locations) {
            sb.append("(");
            sb.append(location.getLatitude());
            sb.append(", ");
            sb.append(location.getLongitude());
            sb.append(")");
            sb.append("\n");
        }
        return sb.toString();
    }
}
