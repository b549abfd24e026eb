/*
 * Fragment showing nearby incidents as markers on a Google map and as FeedAdapter rows beneath it.
 * onMapReady starts loadFeed, which asks the fused provider for the last fix and leaves the query
 * to LocationResultListener; that query comes back through requestIncidents and IncidentsTask.
 * Each reply replaces feedItems, the incident rows, lastResponse and every marker together. The
 * two menu dialogs check the mode and state indices stored in SessionManager.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.R;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.adapters.FeedAdapter;
import app.media.util.MediaUtils;
import app.model.IncidentReport;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The map feed: the incidents near the device (LocationResultListener builds the query from the
 * last fix and the stored map state), one marker each. Its menu picks the feed mode
 * (GeoModeSelectListener, item 0) and the incident state shown (MapStateDialogListener, item 1).
 * Under the map the same incidents are listed as feed rows; pulling the list down reloads it
 * (SwipeRefreshListener).
 */
public class MapHostFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Passed as text to LocationResultListener, for the query it builds.
     */
    public static final String FEED_LIMIT = "50";

    public Context context;
    public Menu menu;
    public ConnectivityManager connectivityManager;
    /** the incidents shown (title and position); null until the next load */
    public List<JSONObject> feedItems;
    public String latitude, longitude;
    /** the last reply of the incident query; null makes the next load ask again */
    public String lastResponse;
    public GoogleMap map;
    /** the map's arguments when it is opened from a report notice (read by the notice dialogs' open buttons) */
    public static Bundle mapArguments;
    /** the feed's rows under the map (FeedAdapter), refilled by each reply */
    public final ArrayList<IncidentReport> incidents = new ArrayList<>();
    public FeedAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        View view = inflater.inflate(R.layout.map_feed, container, false);
        Toolbar toolbar = view.findViewById(R.id.map_toolbar);
        toolbar.inflateMenu(R.menu.map_feed);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        menu = toolbar.getMenu();
        // The layout's map-style button is not used by this fragment, so it is hidden.
        view.findViewById(R.id.map_style_button).setVisibility(View.GONE);
        swipeRefresh = view.findViewById(R.id.map_feed_refresh);
        // The pull handler reloads; IncidentsTask turns the spinner off when its reply arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshListener(this));
        RecyclerView list = view.findViewById(R.id.map_feed_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The adapter reads incidents by reference, so clearing, refilling and
        // notifyDataSetChanged are enough to update the rows.
        adapter = new FeedAdapter(context, incidents);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_feed)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The first load waits for the map, so markers can be added while the reply is parsed.
        loadFeed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] options;
        if (item.getItemId() == R.id.map_feed_mode) {
            // The option order is the stored index: item 3, my_report, is the one loadFeed checks
            // for the user's own reports.
            options = new String[]{getString(R.string.my_geo), getString(R.string.my_bubble), getString(R.string.my_world),
                    getString(R.string.my_report), getString(R.string.my_assignments)};
            // The stored feed mode is the checked item, and GeoModeSelectListener gets the same
            // options array.
            new AlertDialog.Builder(context).setTitle(R.string.feed_mode)
                    .setSingleChoiceItems(options, SessionManager.getInstance(context).getFeedMode(), new GeoModeSelectListener(this, options)).show();
            return true;
        }
        if (item.getItemId() == R.id.map_feed_state) {
            // SessionManager.getMapState is the checked index into this order, from all at 0 to
            // cleared at 3.
            options = new String[]{getString(R.string.all_state), getString(R.string.open_state), getString(R.string.pend_state),
                    getString(R.string.cleared_state)};
            new AlertDialog.Builder(context).setTitle(R.string.map_state)
                    .setSingleChoiceItems(options, SessionManager.getInstance(context).getMapState(), new MapStateDialogListener(this, options)).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Asks for the last fix; LocationResultListener turns it into the incident query. */
    public void loadFeed() {
        // "true" only when the stored feed mode is 3 (my_report in the mode dialog), else "false";
        // the text goes into the listener's query.
        String userReports = String.valueOf(SessionManager.getInstance(context).getFeedMode() == 3);
        try {
            // getLastLocation throws SecurityException without location permission; then no load
            // starts and the map stays empty.
            LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnCompleteListener(new LocationResultListener(this, FEED_LIMIT, userReports));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every marker and reloads from a fresh fix; the rows stay until the reply replaces
     * them.
     */
    public void clearMapAndMarkers() {
        if (map != null) {
            map.clear();
        }
        feedItems = null;
        loadFeed();
    }

    /** GET of the incident query (a path below the API base) and a marker per incident. */
    public void requestIncidents(String relativeUrl) {
        // Given "feed?x", IncidentsTask requests the API base plus "/feed?x".
        new IncidentsTask().execute(relativeUrl);
    }

    public class IncidentsTask extends AsyncTask<String, Void, String> {
        /** read by StartupRunnable as the load ends; nothing in the first commit sets it */
        public static int status;

        @Override
        protected void onPreExecute() {
            MediaUtils.showLoadingDialog(context);
        }

        @Override
        protected String doInBackground(String... url) {
            SessionManager session = SessionManager.getInstance(context);
            // A slash is inserted between the base and the relative URL, so the argument starts
            // without one.
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(context) + "/" + url[0], session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            // Runs before parsing, so it happens whatever the reply holds.
            StartupRunnable.instance.run();
            // Ends the pull spinner, whether or not a pull started this load.
            swipeRefresh.setRefreshing(false);
            // Stored even when null, which makes the next load ask again.
            lastResponse = reply;
            // feedItems, the rows and the markers are all rebuilt from this reply, so nothing from
            // an earlier load is kept.
            feedItems = new ArrayList<>();
            incidents.clear();
            if (map != null) {
                map.clear();
            }
            try {
                // The feed's reply (the same route as a user's feed): detail.incidents[] with location.loc.
                JSONArray incidents = new JSONObject(reply).getJSONObject("detail").getJSONArray("incidents");
                for (int i = 0; i < incidents.length(); i++) {
                    JSONObject incident = incidents.getJSONObject(i);
                    feedItems.add(incident);
                    JSONObject loc = incident.getJSONObject("location").getJSONObject("loc");
                    // The local incidents array shadows the field, hence the qualified name for
                    // the row list.
                    MapHostFragment.this.incidents.add(row(incident, loc));
                    // Without a map only the rows and feedItems fill; every parsed incident still
                    // gets both.
                    if (map != null) {
                        map.addMarker(new MarkerOptions().title(incident.optString("description"))
                                .position(new LatLng(loc.getDouble("lat"), loc.getDouble("lng"))));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // A parse failure keeps what was parsed before it, and the adapter is still
                // notified below.
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** One incident as a feed row: its fields where ShowPublicUserIncidents.parseIncidents puts them for FeedAdapter. */
    private static IncidentReport row(JSONObject incident, JSONObject loc) {
        // Seconds become milliseconds as text by appending "000": an uploadedTimestamp of 1234
        // gives "1234000", and a missing one gives "0000". Absent fields fall back to empty
        // strings, except abuseReported "false", severitylevel "0", and null for a missing
        // uploadedByDisplayName or incidentState.
        return new IncidentReport(incident.optString("type"), incident.optString("uuid"), incident.optString("description"),
                incident.has("uploadedByDisplayName") ? incident.optString("uploadedByDisplayName") : null,
                incident.optLong("uploadedTimestamp") + "000", incident.optString("uploadedBy"), new ArrayList<>(),
                loc.optString("lat"), loc.optString("lng"), incident.optString("abuseReported", "false"), 0, false,
                incident.optString("incidentState", null), null, null, new ArrayList<>(), 0, 0, 0,
                incident.optString("severitylevel", "0"), incident.optLong("timestamp") + "000");
    }
}
