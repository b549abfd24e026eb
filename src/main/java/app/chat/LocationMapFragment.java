/*
 * Fragment showing cameras on a Google map and in a searchable list below it. onCreateView wires
 * the toolbar, channel label, search box and list over the shared cameras list; onMapReady
 * attaches the map listeners, starts the first load and asks for the last fix. ChannelsTask fills
 * labels and values for the channel dialog. LoadChannelTask, and ScanPollTask which reuses the
 * current filter, rebuilds cameras, markers and the marker-to-uuid map. LiveStreamTask fetches a
 * stream reply for PlayerUrlRunnable; selectedValue and isFilterEnabled carry the chosen channel
 * between loads.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.adapters.CameraAdapter;
import app.adapters.ChannelListAdapter;
import app.gesture.GestureItemTouchListener;
import app.media.util.MediaUtils;
import app.model.UploadRecord;
import app.service.LocationTracker;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The location map: centred on the device (LocationTaskListener2: a fresh fix, else the stored
 * position, else GPS tracking), with the my-location button (GpsToggleListener, menu item 3 the
 * location toggle) and the map-style picker (MapStyleClickListener). It shows the cameras, of one
 * channel picked in the channel dialog (ChannelItemClickListener; its Reset shows every channel's
 * again, ResetClickListener), listed by name under the map with a search box (SearchTextWatcher) and
 * placed on it; a camera's info window plays its stream (LiveStreamTask, PlayerUrlRunnable).
 */
public class LocationMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Set in onCreateView and used by every task afterwards, so no task can run before the view is
     * created.
     */
    public Context context;
    public Menu menu;
    public LocationManager locationManager;
    public boolean locationEnabled = true;
    public GoogleMap map;
    public int selectedMapStyle;
    /**
     * Built in onCreateView with the satellite, dynamic floor plan and static floor plan labels,
     * in that order.
     */
    public String[] mapStyleOptions;
    public LocationTracker locationTracker;
    public static String tag = "LocationMapFragment";
    /** the channel whose cameras are shown while isFilterEnabled */
    public static String selectedValue;
    /**
     * LoadChannelTask.onPreExecute sets this to whether its value is non-null; ScanPollTask reads
     * it to pick the same channel again.
     */
    public boolean isFilterEnabled;
    /** the picked channel's name; a tap opens the channel dialog */
    public TextView selectedLabel;
    /** how many cameras the last load found, hidden a while later (ScanHideTask) */
    public TextView statusView;
    /** the channel dialog's channels: names and uuids, in the same order */
    public final List<String> labels = new ArrayList<>(), values = new ArrayList<>();
    /**
     * Each CameraAdapter holds this same list by reference, so clearing it and notifying the
     * adapter empties the visible rows.
     */
    public final ArrayList<UploadRecord> cameras = new ArrayList<>();
    public CameraAdapter searchAdapter;
    public RecyclerView cameraList;
    /** the camera uuid of each marker */
    private final Map<String, String> cameraUuidsById = new HashMap<>();
    /**
     * One daemon Timer thread serves all instances, so a pending hide never keeps the process
     * alive; its tasks run off the main thread.
     */
    private static final Timer STATUS_TIMER = new Timer("location-status", true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationTracker = new LocationTracker(context);
        mapStyleOptions = new String[]{getString(R.string.satellite), getString(R.string.dynamicfloorplans), getString(R.string.staticfloorplans)};
        View view = inflater.inflate(R.layout.location_map, container, false);
        Toolbar toolbar = view.findViewById(R.id.map_toolbar);
        toolbar.inflateMenu(R.menu.location_map);
        // The toolbar is not an action bar, so its item clicks are routed to the fragment's
        // onOptionsItemSelected by hand.
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        menu = toolbar.getMenu();
        view.findViewById(R.id.map_style_button).setOnClickListener(new MapStyleClickListener(this));
        selectedLabel = view.findViewById(R.id.location_channel);
        // Every tap fetches the channel list again before the dialog opens.
        selectedLabel.setOnClickListener(label -> new ChannelsTask().execute());
        statusView = view.findViewById(R.id.location_status);
        ((EditText) view.findViewById(R.id.location_search)).addTextChangedListener(new SearchTextWatcher(this));
        cameraList = view.findViewById(R.id.location_cameras);
        cameraList.setLayoutManager(new LinearLayoutManager(context));
        searchAdapter = new CameraAdapter(context, cameras);
        cameraList.setAdapter(searchAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_feed)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMyLocationButtonClickListener(new GpsToggleListener(this));
        // The clicked marker's id is looked up in cameraUuidsById, which LoadChannelTask fills,
        // and the uuid is the task's only argument.
        map.setOnInfoWindowClickListener(marker -> new LiveStreamTask().execute(cameraUuidsById.get(marker.getId())));
        // The cameras load before the permission-dependent steps, so they appear even when
        // location access is refused.
        loadMapData();
        try {
            // Without location permission this throws SecurityException, and the last-fix request
            // below is then skipped.
            map.setMyLocationEnabled(true);
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new LocationTaskListener2(this));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Follows the device with GPS updates. */
    public void startLocationTracking() {
        locationTracker.startTracking();
        // Stores whatever isTracking holds after the start call, not a fixed true.
        SessionManager.getInstance(context).setTracking(locationTracker.isTracking);
    }

    public void moveToLocation(LatLng position) {
        // Zoom 15 on the Google Maps scale shows streets.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    /** The cameras again: the filter's channel's while it is on, else every channel's. */
    public void loadMapData() {
        // ScanPollTask reads the filter here, when it is constructed, not when it runs.
        new ScanPollTask().execute();
    }

    /** Empties the list and the map before another channel's cameras come. */
    public void refreshList() {
        // Markers are cleared only once the map exists; the rows go in either case.
        cameras.clear();
        searchAdapter.notifyDataSetChanged();
        if (map != null) {
            map.clear();
        }
    }

    private String request(String path) {
        SessionManager session = SessionManager.getInstance(context);
        // Runs on the calling thread, so it is only called from doInBackground. The URL is the API
        // base plus the path, sent with the session's stored username and password.
        return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(context) + path, session.getUsername(), session.getPassword());
    }

    /** The channel dialog: the community's channels (GET /channels); a tap loads one, Reset loads all. */
    public class ChannelsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... unused) {
            return request("/channels");
        }

        @Override
        protected void onPostExecute(String reply) {
            // Both lists are emptied first so repeated opens do not stack entries. They stay
            // index-aligned, which the dialog's row clicks depend on.
            labels.clear();
            values.clear();
            try {
                // A null reply makes the JSONObject constructor throw NullPointerException, which
                // is caught below along with malformed JSON. Entries parsed before a failure stay
                // in the lists, but no dialog opens.
                JSONArray channels = new JSONObject(reply).getJSONObject("detail").getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    labels.add(channels.getJSONObject(i).getString("name"));
                    values.add(channels.getJSONObject(i).getString("uuid"));
                }
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(context, R.string.unable_to_get_channels, Toast.LENGTH_LONG).show();
                return;
            }
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.location_channel_dialog);
            RecyclerView list = dialog.findViewById(R.id.location_channel_list);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(new ChannelListAdapter(context, labels));
            // The row listener gets the dialog as well as the fragment; a row's position picks the
            // same index in labels and values.
            list.addOnItemTouchListener(new GestureItemTouchListener(context, list, new ChannelItemClickListener(LocationMapFragment.this, dialog)));
            dialog.findViewById(R.id.location_channel_reset).setOnClickListener(new ResetClickListener(LocationMapFragment.this, dialog));
            dialog.show();
        }
    }

    /**
     * Loads the cameras of the channel value (every channel's when null) into the list, by name,
     * and onto the map; the loading dialog its starter showed goes (SafeRunnable).
     */
    public class LoadChannelTask extends AsyncTask<String, Void, String> {
        public final String value;

        public LoadChannelTask(String value) {
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the filter state is already the new
            // one while the load is in flight.
            selectedValue = value;
            isFilterEnabled = value != null;
            // Only the all-channels case sets the label here; for a named channel it is left as it
            // was.
            if (value == null) {
                selectedLabel.setText(R.string.location_all_channels);
            }
        }

        @Override
        protected String doInBackground(String... unused) {
            // Value "abc" gives "/cameras?channel=abc"; null asks for "/cameras".
            return request(value == null ? "/cameras" : "/cameras?channel=" + value);
        }

        @Override
        protected void onPostExecute(String reply) {
            // Runs first, so the loading dialog goes even when the reply cannot be parsed.
            SafeRunnable.instance.run();
            cameras.clear();
            // Marker ids only match the map's current markers, so the old id map is cleared
            // together with them.
            cameraUuidsById.clear();
            if (map != null) {
                map.clear();
            }
            try {
                JSONArray items = new JSONObject(reply).getJSONArray("detail");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String uuid = item.getString("uuid");
                    // UploadRecord(id, label, url, type, createdAt, status): CameraItemClickListener
                    // opens url as the camera's uuid, the player when status is "egs"; an IP camera's
                    // control URL and time show its map button (CameraClickListener).
                    cameras.add(new UploadRecord(uuid, item.getString("name"), uuid, item.optString("controlUrl"), item.optString("createdAt"), item.optString("type")));
                    // Before the map is ready, cameras still fill the list but get no marker and
                    // no uuid entry.
                    if (map != null) {
                        cameraUuidsById.put(map.addMarker(new MarkerOptions().title(item.getString("name"))
                                .position(new LatLng(item.getDouble("latitude"), item.getDouble("longitude")))).getId(), uuid);
                    }
                }
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(context, R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
            }
            // Sorting happens after the try, so a list cut short by a parse failure is still
            // ordered and shown.
            Collections.sort(cameras, new ItemNameComparator());
            // The field is reassigned, so later readers of searchAdapter get the adapter set on
            // the list here.
            searchAdapter = new CameraAdapter(context, cameras);
            cameraList.setAdapter(searchAdapter);
            // With 7 cameras, 7 fills the location_cameras_found format, and the line is made
            // visible.
            statusView.setText(context.getString(R.string.location_cameras_found, cameras.size()));
            statusView.setVisibility(View.VISIBLE);
            // After STATUS_MS, 2000 ms, the timer thread runs ScanHideTask, which hides the line
            // again.
            STATUS_TIMER.schedule(new ScanHideTask(), STATUS_MS);
        }
    }

    /** how long the status line stays */
    public static final long STATUS_MS = 2000;

    /** loadMapData's load: the filter's channel, or all, with the loading dialog (SendStatusRunnable). */
    public class ScanPollTask extends LoadChannelTask {
        /**
         * A public handle on the outer fragment for the runnable this task is given to.
         */
        public final LocationMapFragment fragment = LocationMapFragment.this;

        public ScanPollTask() {
            // The argument is fixed at construction: with the filter on it is the stored channel
            // again, with it off it is null for every channel.
            super(isFilterEnabled ? selectedValue : null);
        }

        @Override
        protected void onPreExecute() {
            // The runnable runs before super.onPreExecute, so it comes ahead of the filter update.
            new SendStatusRunnable(this).run();
            super.onPreExecute();
        }
    }

    /** Hides the status line (HideViewRunnable, on the main thread). */
    public class ScanHideTask extends TimerTask {
        public final LocationMapFragment fragment = LocationMapFragment.this;

        @Override
        public void run() {
            // This runs on STATUS_TIMER's thread; posting to the view moves the hide onto the main
            // thread.
            statusView.post(new HideViewRunnable(this));
        }
    }

    /** Asks for a camera's stream (GET /camera/UUID/sldp); PlayerUrlRunnable opens the player on it. */
    public class LiveStreamTask extends AsyncTask<String, Void, String> {
        public final LocationMapFragment fragment = LocationMapFragment.this;
        /**
         * json holds the reply for PlayerUrlRunnable to read.
         */
        public String json, location;

        @Override
        protected void onPreExecute() {
            MediaUtils.showLoadingDialog(context);
        }

        @Override
        protected String doInBackground(String... uuid) {
            // uuid "c1" gives "/camera/c1/sldp".
            return request("/camera/" + uuid[0] + "/sldp");
        }

        @Override
        protected void onPostExecute(String reply) {
            // Stored before the runnable runs, because the runnable reads the reply from this
            // task.
            json = reply;
            new PlayerUrlRunnable(this).run();
        }
    }
}
