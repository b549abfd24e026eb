/*
 * Nothing moves by itself. The delegate's moveCamera and animateCamera set the camera at once and
 * call no idle listener, unlike a real map, so only this host's moveCamera(LatLng) fires it. The
 * visible region is always span degrees each way around the target, whatever the zoom or view
 * size: a target of (10, 20) gives bounds from (9.95, 19.95) to (10.05, 20.05), where a real map
 * derives the region from both.
 */
package playservices;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play services maps host (the map renderer that the served maps library
 * binds to, absent here). It plays the delegates the served GoogleMap, Marker, UiSettings,
 * CameraUpdateFactory and BitmapDescriptorFactory wrap: it keeps the map's state (type, markers,
 * camera, listeners) and, like a person using the map, calls the listeners the app set: a long
 * press, a tap on the my-location dot or button, a marker or info-window tap, the camera settling.
 * Only the delegate calls the app makes are answered; any other call is a plain no-op.
 */
public final class MapsHost {
    /** A marker the app added. */
    public static final class HostMarker {
        public final String id;
        public final MarkerOptions options;
        public boolean removed, infoWindowShown;
        final zzt delegate;

        HostMarker(String id, MarkerOptions options, MapsHost host) {
            this.id = id;
            this.options = options;
            this.delegate = proxy(zzt.class, (method, args) -> host.markerCall(this, method, args));
        }
    }

    public int mapType;
    public boolean myLocationEnabled, trafficEnabled, zoomControlsEnabled;
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    /** half the visible span, in degrees, around the camera target */
    public double span = 0.05;
    public final List<HostMarker> markers = new ArrayList<>();
    public int clears;
    private final Map<String, Object> listeners = new HashMap<>();
    private final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this::mapCall);

    /** A host with the map factories installed (as Play services does when the maps module loads). */
    public MapsHost() {
        BitmapDescriptorFactory.zza(proxy(zze.class, (method, args) -> ObjectWrapper.wrap(args.length > 0 ? args[0] : method)));
        // Each factory call hands back only its first argument, wrapped. So newLatLngZoom moves
        // the target but keeps the zoom, and zoomIn, which takes no argument, wraps a Method that
        // moveCamera ignores, where a real map would zoom.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (method, args) -> ObjectWrapper.wrap(args.length > 0 ? args[0] : method)));
    }

    /** The map the served library hands to OnMapReadyCallback. */
    public GoogleMap map() {
        return new GoogleMap(delegate);
    }

    public List<HostMarker> shownMarkers() {
        List<HostMarker> shown = new ArrayList<>();
        for (HostMarker marker : markers) {
            if (!marker.removed) {
                shown.add(marker);
            }
        }
        return shown;
    }

    public void longPress(LatLng point) {
        call("setOnMapLongClickListener", point);
    }

    public void tapMyLocation(Location location) {
        call("setOnMyLocationClickListener", location);
    }

    public Object tapMyLocationButton() {
        return call("setOnMyLocationButtonClickListener");
    }

    public Object tapMarker(HostMarker marker) {
        return call("setOnMarkerClickListener", marker.delegate);
    }

    public void tapInfoWindow(HostMarker marker) {
        call("setOnInfoWindowClickListener", marker.delegate);
    }

    /** The camera comes to rest at the position (the visible region is span around it). */
    public void moveCamera(LatLng target) {
        camera = new CameraPosition(target, camera.zoom, 0, 0);
        call("setOnCameraIdleListener");
    }

    private Object call(String setter, Object... args) {
        Object listener = listeners.get(setter);
        if (listener == null) {
            return null;
        }
        for (Class<?> owner = listener.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Method method : interfaceMethods(owner)) {
                if (method.getDeclaringClass() != IInterface.class && method.getParameterCount() == args.length) {
                    try {
                        return method.invoke(listener, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    }
                }
            }
        }
        throw new IllegalStateException("no callback on " + listener);
    }

    private static List<Method> interfaceMethods(Class<?> owner) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type : owner.getInterfaces()) {
            methods.addAll(java.util.Arrays.asList(type.getMethods()));
        }
        return methods;
    }

    private Object mapCall(Method method, Object[] args) {
        String name = method.getName();
        if (name.startsWith("setOn") && args.length == 1) {
            listeners.put(name, args[0]);
            return null;
        }
        switch (name) {
            case "addMarker":
                HostMarker marker = new HostMarker("m" + markers.size(), (MarkerOptions) args[0], this);
                markers.add(marker);
                return marker.delegate;
            case "clear":
                clears++;
                for (HostMarker each : markers) {
                    each.removed = true;
                }
                return null;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "getMapType":
                return mapType;
            case "setTrafficEnabled":
                trafficEnabled = (Boolean) args[0];
                return null;
            case "setMyLocationEnabled":
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "animateCamera":
            case "moveCamera":
                Object target = ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0]);
                if (target instanceof CameraPosition) {
                    camera = (CameraPosition) target;
                } else if (target instanceof LatLng) {
                    camera = new CameraPosition((LatLng) target, camera.zoom, 0, 0);
                }
                return null;
            case "getCameraPosition":
                return camera;
            case "getUiSettings":
                // Only setZoomControlsEnabled is recorded, and every getter gives its default, so
                // isZoomControlsEnabled answers false even after enabling, where a real map
                // reports the setting.
                return proxy(IUiSettingsDelegate.class, (m, a) -> {
                    if (m.getName().equals("setZoomControlsEnabled")) {
                        zoomControlsEnabled = (Boolean) a[0];
                    }
                    return defaultValue(m);
                });
            case "getProjection":
                // Only getVisibleRegion is answered; fromScreenLocation and toScreenLocation give
                // null here, while a real projection converts between screen points and
                // coordinates.
                return proxy(IProjectionDelegate.class, (m, a) -> m.getName().equals("getVisibleRegion") ? visibleRegion() : defaultValue(m));
            default:
                // isMyLocationEnabled and isTrafficEnabled land here and answer false even after
                // being set, where a real map reports the setting.
                return defaultValue(method);
        }
    }

    private Object markerCall(HostMarker marker, Method method, Object[] args) {
        switch (method.getName()) {
            case "getId":
                return marker.id;
            case "remove":
                marker.removed = true;
                return null;
            case "showInfoWindow":
                marker.infoWindowShown = true;
                return null;
            case "getPosition":
                return marker.options.getPosition();
            case "zzj":
                return args.length == 0 ? marker.id.hashCode() : (Object) (args[0] == marker.delegate);
            default:
                return defaultValue(method);
        }
    }

    private VisibleRegion visibleRegion() {
        LatLng c = camera.target;
        LatLng sw = new LatLng(c.latitude - span, c.longitude - span);
        LatLng ne = new LatLng(c.latitude + span, c.longitude + span);
        return new VisibleRegion(new LatLng(sw.latitude, sw.longitude), new LatLng(sw.latitude, ne.longitude),
                new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne));
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            return handler.handle(method, args == null ? new Object[0] : args);
        }));
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
