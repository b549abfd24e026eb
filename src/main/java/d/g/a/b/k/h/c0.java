/*
 * Receives the map's camera-idle callback over binder and refreshes the owning fragment's map
 * state. It reaches the fragment through the listener held by its d.g.a.b.k.t subclass and always
 * stores the visible bounds. Only while the network is connected does it clear the markers and the
 * four id-keyed lookup maps, start a new notes load and redraw. Transaction codes other than 1
 * return false and mark the call as unhandled.
 */
package d.g.a.b.k.h;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;

import app.chat.ConnectionCallbacksListener;
import app.chat.PermissionFragment;
import app.service.SessionManager;

import java.util.Objects;

public abstract class c0 extends d.g.a.b.i.i.b_2 implements d0 {
    public c0() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        // The casts hold only when this stub is a d.g.a.b.k.t whose j field is a
        // ConnectionCallbacksListener; any other subclass fails here with ClassCastException.
        PermissionFragment fragment = ((ConnectionCallbacksListener) ((d.g.a.b.k.t) this).j).fragment;
        com.google.android.gms.maps.GoogleMap mapDelegate = fragment.mapDelegate;
        // This first clear runs only when a map is set and a connection exists.
        if (mapDelegate != null && app.media.util.MediaUtils.isNetworkConnected((ConnectivityManager) fragment.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            mapDelegate.clear();
        }
        com.google.android.gms.maps.GoogleMap googleMapFragment = fragment.mapDelegate;
        // A null map throws NullPointerException here, so the callback expects the fragment's map
        // to be set by the time the camera goes idle.
        Objects.requireNonNull(googleMapFragment);
        com.google.android.gms.maps.model.VisibleRegion visibleRegion = googleMapFragment.getProjection().getVisibleRegion();
        // The south-west corner fills the min fields and the north-east corner the max fields,
        // each stored as a string.
        LatLngBounds bounds = visibleRegion.latLngBounds;
        fragment.minLatitude = String.valueOf(bounds.southwest.latitude);
        fragment.minLongitude = String.valueOf(bounds.southwest.longitude);
        fragment.maxLatitude = String.valueOf(bounds.northeast.latitude);
        fragment.maxLongitude = String.valueOf(bounds.northeast.longitude);
        // Reload happens only when the network is connected; otherwise only the
        // bounds above change.
        if (app.media.util.MediaUtils.isNetworkConnected((ConnectivityManager) fragment.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            fragment.mapDelegate.clear();
            // The lookup maps are emptied together with the map, so marker ids of removed markers
            // no longer resolve to entries when f_2 handles a click.
            fragment.reportsById.clear();
            fragment.cameraUuidsById.clear();
            fragment.cameraTypesById.clear();
            fragment.keyValuesById.clear();
            // The auth token is read again before the load task starts, so the load uses the
            // session's current token.
            fragment.sessionToken = SessionManager.getInstance(fragment.context).getAuthToken();
            fragment.loadingView.setVisibility(View.VISIBLE);
            // The task is started with an empty argument array; the loading view set visible just
            // above shows while it runs.
            fragment.new LoadNotesTask(null).execute(new String[0]);
            fragment.refreshMarkers();
            fragment.refreshOverlays();
            SessionManager manager = SessionManager.getInstance(fragment.context);
            if (manager.isTracking()) {
                // The view mode follows the session's tracking flag, with 0 while tracking and 1
                // otherwise.
                fragment.setViewMode(0);
            } else {
                fragment.setViewMode(1);
            }
        }
        // The reply holds only the no-exception marker and no result value.
        out.writeNoException();
        return true;
    }
}
