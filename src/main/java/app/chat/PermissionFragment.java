/*
 * Fragment for an incident map whose camera-idle and info-window callbacks go through deliver to
 * Binder stubs that run as if the map called them. After onMapReady installs those listeners and
 * optionally centres on the arguments, LoadNotesTask loads the region's items, or those of a given
 * path. It keys each new marker's id into maps by item kind. The corner strings, inputText and
 * viewMode are plain shared fields for the other callbacks and tasks. SubmitTask and
 * SyncCamerasTask post forms for a GoLive request and a camera sync.
 */
package app.chat;

import com.calvivex.app.CustomViews.SampleWebview;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.util.MediaUtils;
import app.model.IncidentReport;
import app.model.KeyValuePair;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The incident map (MainActivity's GoTo=Map, centred on the feed item's feed_latitude and
 * feed_longitude): the reports, users and cameras in the visible region, reloaded each time the
 * camera comes to rest (GET /map/items with the region's corners). A marker's info window opens
 * its report, asks its user for a GoLive stream (POST /golive/request) or opens its camera.
 * The map's callbacks (ConnectionCallbacksListener, ConnectionFailListener, EmptyCallbackHolder,
 * SingletonCallback) run through the maps stubs under d/g/a/b/k/h, where their bodies are.
 * Its status bar: pulled down, it shows the tracked users the user may see (ChannelRefreshListener);
 * its sync button reloads the region's items (StartSyncClickListener).
 */
public class PermissionFragment extends Fragment implements OnMapReadyCallback {
    public static String TAG = "PermissionFragment";

    public GoogleMap mapDelegate;
    /**
     * Corner coordinates as text, read by LoadNotesTask when it gets no path; they must be set
     * before that request.
     */
    public String minLatitude, minLongitude, maxLatitude, maxLongitude;
    public Context context;
    /**
     * These maps are keyed by marker id: a marker's id is in reportsById, keyValuesById, or both
     * camera maps, according to its item's kind.
     */
    public final Map<String, IncidentReport> reportsById = new HashMap<>();
    public final Map<String, String> cameraUuidsById = new HashMap<>();
    public final Map<String, String> cameraTypesById = new HashMap<>();
    public final Map<String, KeyValuePair> keyValuesById = new HashMap<>();
    public String sessionToken;
    /**
     * Hidden whenever a LoadNotesTask reply arrives.
     */
    public View loadingView;
    /** the text of the GoLive request being sent */
    public String inputText;
    /** 0 follows the device (tracking), 1 lets the user pan */
    public int viewMode;
    public SwipeRefreshLayout refreshLayout;
    public TextView statusText;
    /** a pull (isRefreshing) or the sync button (syncRequested) asked for the load: its items replace the markers shown */
    public boolean isRefreshing, syncRequested;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.incident_map, container, false);
        loadingView = view.findViewById(R.id.incident_map_loading);
        refreshLayout = view.findViewById(R.id.incident_map_refresh);
        refreshLayout.setOnRefreshListener(new ChannelRefreshListener(this));
        statusText = view.findViewById(R.id.incident_map_status);
        view.findViewById(R.id.incident_map_sync).setOnClickListener(new StartSyncClickListener(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.incident_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapDelegate = map;
        // The camera-idle and info-window listeners hold this fragment; the move-start and
        // marker-click listeners are shared singletons.
        map.setOnCameraIdleListener(new ConnectionCallbacksListener(this));
        map.setOnCameraMoveStartedListener(SingletonCallback.INSTANCE);
        map.setOnInfoWindowClickListener(new ConnectionFailListener(this));
        map.setOnMarkerClickListener(EmptyCallbackHolder.INSTANCE);
        Bundle arguments = getArguments();
        // Both coordinates are needed to move the camera; a value that is not a number makes
        // Double.parseDouble throw.
        if (arguments != null && arguments.getString("feed_latitude") != null && arguments.getString("feed_longitude") != null) {
            // moveCamera jumps to zoom 15 without animating.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(arguments.getString("feed_latitude")),
                    Double.parseDouble(arguments.getString("feed_longitude"))), 15));
        }
    }

    /** The device's own position on the map, when location is allowed. */
    public void refreshMarkers() {
        // The my-location layer follows the current permission: granted turns it on, refused turns
        // it off.
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        try {
            // setMyLocationEnabled(true) throws SecurityException without the permission, and the
            // catch covers that.
            mapDelegate.setMyLocationEnabled(allowed);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** The map's imagery: satellite when that style is stored, else the plain map. */
    public void refreshOverlays() {
        // The stored style is compared with the localized satellite string, so only text equal to
        // that string selects satellite imagery.
        boolean satellite = getString(R.string.satellite).equals(SessionManager.getInstance(context).getMapStyle());
        mapDelegate.setMapType(satellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        // Mode 0 shows the my-location button; any other value hides it.
        mapDelegate.getUiSettings().setMyLocationButtonEnabled(mode == 0);
    }

    public void hideKeyboard() {
        // Null before the view exists or after it is destroyed, and then nothing is hidden.
        View view = getView();
        if (view != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hands one map callback to the maps stub that holds its body, as the map would: a call with
     * the marker (if any) or the int argument, whose reply is returned after its exception header.
     */
    public static Parcel deliver(Binder stub, Marker marker, Integer argument) {
        // in is recycled in finally; out is returned, so reading and recycling it is left to the
        // caller.
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            // The interface token comes first, so the stub's descriptor check passes.
            in.writeInterfaceToken(stub.getInterfaceDescriptor());
            // The marker and the int are each written only when given, in that order.
            if (marker != null) {
                in.writeStrongBinder(new MarkerBinder(marker));
            }
            if (argument != null) {
                in.writeInt(argument);
            }
            // On a local Binder, transact runs onTransact on this thread; with code 1 and flags 0
            // it is one synchronous call.
            stub.transact(1, in, out, 0);
            // Rethrows any exception the stub wrote into the reply, before the parcel is returned.
            out.readException();
            return out;
        } catch (RemoteException e) {
            // RemoteException is checked, so it is wrapped in an unchecked exception for callers
            // that declare nothing.
            throw new IllegalStateException(e);
        } finally {
            in.recycle();
        }
    }

    /** A map marker as the stubs read it: its id, and its info window. */
    static final class MarkerBinder extends Binder implements d.g.a.b.i.i.i_2 {
        final Marker marker;

        MarkerBinder(Marker marker) {
            this.marker = marker;
            // attachInterface makes queryLocalInterface for that descriptor return this object, so
            // a reader in the same process gets the marker without marshalling.
            attachInterface(this, d.g.a.b.i.i.h_2.DESCRIPTOR);
        }

        @Override
        public String h() {
            // Returns the wrapped marker's id, the same key the fragment's maps use.
            return marker.getId();
        }

        @Override
        public void o() {
            // Opens the wrapped marker's info window.
            marker.showInfoWindow();
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    private String request(String path) {
        SessionManager session = SessionManager.getInstance(context);
        return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(context) + path, session.getUsername(), session.getPassword());
    }

    /**
     * The users whose position this user may see (admin 1: also those only admins may see), as
     * markers.
     */
    public void loadTrackedUsers(int admin) {
        // admin 1 gives "/map/trackedusers?admin=1"; the reply goes through the same parsing as
        // region items.
        new LoadNotesTask(null).execute("/map/trackedusers?admin=" + admin);
    }

    /**
     * Loads the reports, users and cameras inside the visible region (or what the path given
     * names) and puts a marker on each.
     */
    public class LoadNotesTask extends AsyncTask<String, Void, String> {
        public LoadNotesTask(Object unused) {
        }

        @Override
        protected String doInBackground(String... path) {
            // With no path the region query is built from the four corner strings, for example
            // "/map/items?minlatitude=1&minlongitude=2&maxlatitude=3&maxlongitude=4".
            return request(path.length > 0 ? path[0] : "/map/items?minlatitude=" + minLatitude + "&minlongitude=" + minLongitude
                    + "&maxlatitude=" + maxLatitude + "&maxlongitude=" + maxLongitude);
        }

        @Override
        protected void onPostExecute(String reply) {
            loadingView.setVisibility(View.GONE);
            // Only a pull or a sync clears first; other loads add markers on top of those shown
            // and keep their map entries.
            if (isRefreshing || syncRequested) {
                mapDelegate.clear();
                reportsById.clear();
                cameraUuidsById.clear();
                cameraTypesById.clear();
                keyValuesById.clear();
                // Both flags are reset, so the next plain load adds again.
                isRefreshing = syncRequested = false;
                refreshLayout.setRefreshing(false);
            }
            try {
                JSONArray items = new JSONObject(reply).getJSONArray("detail");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Each item needs latitude, longitude, name and uuid; a missing one throws and
                    // ends the loop, keeping the markers added so far.
                    LatLng position = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));
                    String id = mapDelegate.addMarker(new MarkerOptions().position(position).title(item.getString("name"))).getId();
                    String uuid = item.getString("uuid");
                    // "report" and "user" go to their own maps; any other kind is stored as a
                    // camera.
                    switch (item.getString("kind")) {
                        case "report":
                            IncidentReport report = new IncidentReport();
                            report.reportUuid = uuid;
                            // The uuid goes into both reportUuid and reportType.
                            report.reportType = uuid;
                            reportsById.put(id, report);
                            break;
                        case "user":
                            // The uuid is the pair's value, which SubmitTask sends as useruuid.
                            keyValuesById.put(id, new KeyValuePair(item.getString("name"), uuid, null, null, null));
                            break;
                        default:
                            cameraUuidsById.put(id, uuid);
                            // A missing type is stored as an empty string.
                            cameraTypesById.put(id, item.optString("type"));
                    }
                }
                // Set only when the whole reply parsed; 5 items fill incident_map_shown with 5.
                statusText.setText(context.getString(R.string.incident_map_shown, items.length()));
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(context, R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Asks the user of the marker (its uuid in value) for a GoLive stream, with the typed text. */
    public class SubmitTask extends AsyncTask<String, Void, String> {
        public final KeyValuePair user;

        public SubmitTask(KeyValuePair user) {
            this.user = user;
        }

        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(context);
            List<BasicNameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("useruuid", user.value));
            // inputText is read on the background thread when the task runs, so it has to be set
            // before execute.
            form.add(new BasicNameValuePair("message", inputText));
            return new NetworkClient().postFormRequest(MediaUtils.getApiBaseUrl(context) + "/golive/request",
                    session.getUsername(), session.getPassword(), form);
        }

        @Override
        protected void onPostExecute(String reply) {
            // A null reply shows the failure text; any non-null reply, even an error body, counts
            // as sent.
            Toast.makeText(context, reply == null ? R.string.unable_to_process_your_request : R.string.golive_request_sent,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** An EGS camera: asks the server to sync it (POST /camera/sync), then opens its page. */
    public class SyncCamerasTask extends AsyncTask<String, Void, String> {
        private String uuid;

        public SyncCamerasTask(Object unused) {
        }

        @Override
        protected String doInBackground(String... uuids) {
            // Saved here for onPostExecute; AsyncTask makes this write visible on the main thread.
            uuid = uuids[0];
            SessionManager session = SessionManager.getInstance(context);
            List<BasicNameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("uuid", uuid));
            return new NetworkClient().postFormRequest(MediaUtils.getApiBaseUrl(context) + "/camera/sync",
                    session.getUsername(), session.getPassword(), form);
        }

        @Override
        protected void onPostExecute(String reply) {
            if (reply == null) {
                Toast.makeText(context, R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
                return;
            }
            // camera_pass is the string "true", not a boolean extra.
            startActivity(new android.content.Intent(context, SampleWebview.class)
                    .putExtra("camera_uuid", uuid).putExtra("camera_pass", "true"));
        }
    }
}
