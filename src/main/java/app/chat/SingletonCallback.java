package app.chat;

import com.google.android.gms.maps.GoogleMap;

/**
 * A single shared instance. The incident map's camera-move-started callback: its body is in the
 * maps stub e0, which runs it.
 */
public final class SingletonCallback implements GoogleMap.OnCameraMoveStartedListener {
    public static final SingletonCallback INSTANCE;

    static {
        INSTANCE = new SingletonCallback();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        PermissionFragment.deliver(new d.g.a.b.k.s(this), null, reason);
    }
}
