/*
 * Shows the user's location geofences. Each time the fragment resumes, LoadGeofencesTask fetches
 * them on a background thread with the session's credentials, parses the reply's detail array into
 * AttachmentInfo rows and hands them to a new GeofenceAdapter. onCreateView must have run first,
 * because onPostExecute writes to listView and to the two static empty-state views that it sets.
 */
package app.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.GeoFence.AddGeofencesScreen;
import com.calvivex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.adapters.GeofenceAdapter;
import app.media.util.MediaUtils;
import app.model.AttachmentInfo;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The user's location geofences (GET /notification/filter?type=location), each row opening it for
 * editing or deleting it; the add button opens AddGeofencesScreen to create one. The list is
 * reloaded each time the fragment shows again. A row is an AttachmentInfo: fileName = name,
 * filePath = latitude, id = uuid, mimeType = longitude, sizeLabel = location level.
 */
public class GeofenceFragment extends Fragment {
    /** shown while the list is empty (GeofenceAdapter reads them) */
    public static View emptyText, emptyIcon;

    public RecyclerView listView;
    public GeofenceAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geofences_list, container, false);
        emptyText = view.findViewById(R.id.geofences_empty_text);
        emptyIcon = view.findViewById(R.id.geofences_empty_icon);
        listView = view.findViewById(R.id.geofences_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A geofence added on that screen shows up without extra code, because onResume reloads
        // the list when this fragment returns to the foreground.
        view.findViewById(R.id.geofences_add).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AddGeofencesScreen.class);
            intent.putExtra("geoFence_uuid", "");
            startActivityForResult(intent, 1);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is made on every resume, since an AsyncTask instance can execute only once;
        // this also picks up edits and deletions made on other screens.
        new LoadGeofencesTask().execute();
    }

    /** Reads the geofences and shows them, or the empty state when there are none. */
    public class LoadGeofencesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... unused) {
            // Runs on a background thread; requireContext needs the fragment to still be attached
            // when the task starts.
            SessionManager session = SessionManager.getInstance(requireContext());
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(requireContext()) + "/notification/filter?type=location",
                    session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            // The reply can arrive after the view is destroyed; without this check, listView and
            // the static views would belong to a layout that is gone.
            if (getView() == null) {
                return;
            }
            List<AttachmentInfo> geofences = new ArrayList<>();
            // The catch covers malformed JSON, a missing name, latitude, uuid or longitude key,
            // and a NullPointerException. Rows read before the failure stay in the list, so a
            // partial list can still be shown.
            try {
                JSONArray detail = new JSONObject(reply).getJSONArray("detail");
                for (int i = 0; i < detail.length(); i++) {
                    JSONObject filter = detail.getJSONObject(i);
                    // locationLevel is read with optString, so a filter without it still yields a
                    // row; the other four keys are required.
                    geofences.add(new AttachmentInfo(filter.getString("name"), filter.getString("latitude"),
                            filter.getString("uuid"), filter.getString("longitude"), filter.optString("locationLevel")));
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            // A fresh adapter is built on every load instead of updating the old one, so the list
            // always matches the latest reply.
            adapter = new GeofenceAdapter(getContext(), geofences);
            listView.setAdapter(adapter);
            // Example: detail [] gives an empty list, and so does a reply whose first entry fails
            // to parse, so both views become VISIBLE; one parsed filter hides them with GONE.
            int empty = geofences.isEmpty() ? View.VISIBLE : View.GONE;
            emptyText.setVisibility(empty);
            emptyIcon.setVisibility(empty);
        }
    }
}
