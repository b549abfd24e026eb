/*
 * Handles the end of a location lookup for MapHostFragment. On success it stores latitude and
 * longitude as strings on the fragment, using AppConstants defaults when there is no fix. It then
 * builds an incident query from the stored map state, the limit and the user filter, and passes it
 * to requestIncidents. On failure it only shows a toast.
 */
package app.chat;

import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.service.SessionManager;
import app.util.UrlBuilder;

public final class LocationResultListener implements OnCompleteListener<Location> {
    public final MapHostFragment fragment;
    /**
     * Both values are pasted into the query as given, limit after "limit=" and userFilter after
     * "viewuserreports=".
     */
    public final String limit, userFilter;

    public LocationResultListener(MapHostFragment fragment, String limit, String userFilter){
        this.fragment = fragment;
        this.limit = limit;
        this.userFilter = userFilter;
    }



    @Override
    public final void onComplete(Task<Location> task) {
        MapHostFragment mapHostFragment = fragment;

        StringBuilder builder;
        // When the task failed, only the toast is shown and no request is made.
        if (task.isSuccessful()) {
            Location location = task.getResult();
            if (location != null) {
                // Kept as strings because they are only ever concatenated into the near parameter.
                mapHostFragment.longitude = String.valueOf(location.getLongitude());
                mapHostFragment.latitude = String.valueOf(location.getLatitude());
            } else {
                // A successful task may still give a null location. The defaults let the request
                // go out anyway.
                mapHostFragment.longitude = String.valueOf(AppConstants.defaultLongitude);
                mapHostFragment.latitude = String.valueOf(AppConstants.defaultLatitude);
            }
            // The returned instance is not used; this call runs before the static
            // SessionManager.preferences is read below.
            SessionManager.getInstance(mapHostFragment.context);

            if (SessionManager.preferences.getBoolean("my_bubble_status", true)) {
                builder = new StringBuilder();
            } else {
                builder = new StringBuilder();
            }
            // near begins with the latitude and a comma. appendTwo then receives the builder, the
            // longitude and ",10000" to finish it.
            builder.append(mapHostFragment.latitude);
            builder.append(",");
            String near = UrlBuilder.appendTwo(builder, mapHostFragment.longitude, ",10000");

            StringBuilder sb;
            String sb2;
            // Map state picks the feedstate filter: 0 adds none, 1 open, 2 pending and 3 clear.
            // Any other value returns with no request and no toast. Example: state 2, limit "50"
            // and userFilter "true" give
            // incident?channels=FAVORITE&limit=50&near=<near>&feedstate=pending&viewuserreports=true&usertype=
            // followed by AppConstants.userType.
            if (SessionManager.getInstance(mapHostFragment.context).getMapState() == 0) {
                sb = new StringBuilder();
                sb.append("incident?channels=FAVORITE&limit=");
                sb.append(limit);
                sb.append("&near=");
                sb.append(near);
                sb2 = "&viewuserreports=";

            } else if (SessionManager.getInstance(mapHostFragment.context).getMapState() == 1) {
                sb = new StringBuilder();
                sb.append("incident?channels=FAVORITE&limit=");
                sb.append(limit);
                sb.append("&near=");
                sb.append(near);
                sb2 = "&feedstate=open&viewuserreports=";
            } else if (SessionManager.getInstance(mapHostFragment.context).getMapState() == 2) {
                sb = new StringBuilder();
                sb.append("incident?channels=FAVORITE&limit=");
                sb.append(limit);
                sb.append("&near=");
                sb.append(near);
                sb2 = "&feedstate=pending&viewuserreports=";
            } else if (SessionManager.getInstance(mapHostFragment.context).getMapState() == 3) {
                sb = new StringBuilder();
                sb.append("incident?channels=FAVORITE&limit=");
                sb.append(limit);
                sb.append("&near=");
                sb.append(near);
                sb2 = "&feedstate=clear&viewuserreports=";
            }
            else
                return;

            sb.append(sb2);
            sb.append(userFilter);
            sb.append("&usertype=");
            mapHostFragment.requestIncidents(sb.append(AppConstants.userType).toString());
            // Returning here keeps the failure toast below from also showing.
            return;
        }
        Toast.makeText(mapHostFragment.context, "unable to get current location", Toast.LENGTH_SHORT).show();

    }
}
