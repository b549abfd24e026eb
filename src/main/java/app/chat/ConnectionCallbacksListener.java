/*
 * Passes GoogleMap's camera-idle event to PermissionFragment.deliver with no marker and no int
 * argument; the reply parcel it returns is not read.
 */
package app.chat;

import com.google.android.gms.maps.GoogleMap;

/**
 * The incident map's camera-idle callback: reloads what the visible region holds. Its body is in
 * the maps stub c0, which runs it.
 */
public final class ConnectionCallbacksListener implements GoogleMap.OnCameraIdleListener {
    public final PermissionFragment fragment;

    public ConnectionCallbacksListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCameraIdle() {
        PermissionFragment.deliver(new d.g.a.b.k.t(this), null, null);
    }
}
