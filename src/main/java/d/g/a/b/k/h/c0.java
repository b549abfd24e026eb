package d.g.a.b.k.h;

import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLngBounds;

import app.chat.ConnectionCallbacksListener;
import app.chat.PermissionFragment;
import app.service.SessionManager;

import java.util.Objects;

/**
 * Camera-idle stub. Only transaction code 1 is handled; any other code returns false.
 */
public abstract class c0 extends d.g.a.b.i.i.b_2 implements d0 {
    public c0() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        // The casts require this to be a d.g.a.b.k.t holding a ConnectionCallbacksListener,
        // otherwise ClassCastException.
        PermissionFragment fragment = ((ConnectionCallbacksListener) ((d.g.a.b.k.t) this).j).fragment;
        d.g.a.b.k.b_2 mapDelegate = fragment.mapDelegate;
        if (mapDelegate != null) {
            mapDelegate.c();
        }
        // Unlike the check above, a missing map delegate here throws NullPointerException.
        d.g.a.b.k.b_2 googleMapFragment = fragment.mapDelegate;
        Objects.requireNonNull(googleMapFragment);
        d_2 projection;
        try {
            projection = googleMapFragment.a.Q();
        } catch (RemoteException e) {
            throw new d.g.a.b.k.i.d_2(e);
        }
        d.g.a.b.k.i.e_2 visibleRegion;
        try {
            visibleRegion = projection.j0();
        } catch (RemoteException e) {
            throw new d.g.a.b.k.i.d_2(e);
        }
        // Corner j fills the min fields and corner k fills the max fields, each stored as a
        // string.
        LatLngBounds bounds = visibleRegion.n;
        fragment.minLatitude = String.valueOf(bounds.j.j);
        fragment.minLongitude = String.valueOf(bounds.j.k);
        fragment.maxLatitude = String.valueOf(bounds.k.j);
        fragment.maxLongitude = String.valueOf(bounds.k.k);
        // Reload happens only when g_2.S accepts the connectivity manager; otherwise only the
        // bounds above change.
        if (d.g.i.x.a.g_2.S((ConnectivityManager) fragment.context.getSystemService("connectivity"))) {
            fragment.mapDelegate.c();
            // The maps are cleared before reloading, so f_2's id lookups cannot find entries from
            // the previous load.
            fragment.reportsById.clear();
            fragment.cameraUuidsById.clear();
            fragment.cameraTypesById.clear();
            fragment.keyValuesById.clear();
            fragment.sessionToken = SessionManager.getInstance(fragment.context).getSessionToken();
            fragment.loadingView.setVisibility(0);
            fragment.new LoadNotesTask(null).execute(new String[0]);
            fragment.refreshMarkers();
            fragment.refreshOverlays();
            SessionManager manager = SessionManager.getInstance(fragment.context);
            // Tracking selects view mode 0, and anything else selects 1.
            if (manager.isTracking()) {
                fragment.setViewMode(0);
            } else {
                fragment.setViewMode(1);
            }
        }
        // The exception header must come first, because the caller reads it before any reply data.
        out.writeNoException();
        return true;
    }
}
