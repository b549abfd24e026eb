/*
 * Lists camera records in a RecyclerView, narrows them by a typed search, and on a row tap fetches
 * a stream location and opens the player. The list given to the constructor is the displayed list,
 * which filter empties and refills, while allCameras holds a copy taken once at construction. Each
 * bound row gets a positional listener for the row area and a map-button listener built from the
 * record's type and createdAt. StreamUrlTask runs after CameraItemClickListener has stored the
 * camera id in the static cameraUuid, and its result is written to the static streamUrl before
 * PlayerActivity starts.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.EGS.PlayerActivity;
import com.calvivex.app.R;

import app.media.ParamStore;
import app.media.StreamUrlResolver;
import app.media.util.MediaUtils;
import app.model.UploadRecord;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.CameraViewHolder> {

    /**
     * Static, so one value is shared by every adapter instance; cameraUuid is rewritten on each
     * row tap and streamUrl on each successful stream lookup.
     */
    public static String streamUrl, cameraUuid;
    /**
     * Copied once in the constructor and only read afterwards, so later changes to the source list
     * are not reflected here and are lost on the next filter.
     */
    public ArrayList<UploadRecord> allCameras;
    /**
     * Same object as the list given to the constructor, so filter changes the caller's list too.
     */
    public List<UploadRecord> cameras;
    public Context context;

    /**
     * Inner, non-static class, so it can only be created through an adapter instance.
     */
    public class CameraViewHolder extends RecyclerView.ViewHolder {

        public Button mapButton;
        public TextView nameView;
        public LinearLayout clickArea;

        public CameraViewHolder(View itemView) {
            super(itemView);
            mapButton = itemView.findViewById(R.id.camera_on_map);
            nameView = itemView.findViewById(R.id.textview_camera_name);
            ImageView iconView = itemView.findViewById(R.id.camera_icon);
             clickArea = itemView.findViewById(R.id.camera_click);

        }
    }

    public CameraAdapter(Context context, List<UploadRecord> items){
        this.cameras = items;
        this.context = context;
        allCameras = new ArrayList<UploadRecord>();
        allCameras.addAll(items);
    }



    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cameras_list_raw, parent, false);
        return new CameraViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, int position) {
        UploadRecord camera = cameras.get(position);
        holder.nameView.setText(camera.label);
        String controlUrl = camera.type;
        String eventTime = camera.createdAt;
        // The map button is hidden when either type or createdAt is null, empty or the literal
        // text "null"; for example, type "null" hides it even when createdAt is set.
        if(controlUrl==null || controlUrl.isEmpty()|| controlUrl.equals("null")
                ||eventTime==null || eventTime.isEmpty()|| eventTime.equals("null")
                ) {
            holder.mapButton.setVisibility(View.GONE);
        } else {
            holder.mapButton.setVisibility(View.VISIBLE);
        }
        // The position is fixed when the row is bound. Because filter calls notifyDataSetChanged,
        // every row is rebound, so after filtering the stored index matches the new list.
        holder.clickArea.setOnClickListener(new CameraItemClickListener(this, position));
        // type and createdAt are handed over as the two strings that CameraClickListener forwards
        // to onCameraSelected.
        holder.mapButton.setOnClickListener(new CameraClickListener(this, controlUrl,eventTime));
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    // Shows only the cameras whose label contains the given text
    public void filter(String charText) {
        // The query and each label are lowercased with the default locale, so matching ignores
        // case. An empty query restores every record from allCameras. A null query or a null label
        // throws NullPointerException.
        charText = charText.toLowerCase(Locale.getDefault());
        cameras.clear();
        if (charText.length() == 0) {
            cameras.addAll(allCameras);
        }
        else
        {
            for (UploadRecord wp : allCameras)
            {
                if (wp.label.toLowerCase(Locale.getDefault()).contains(charText))
                {
                    cameras.add(wp);
                }
            }
        }
        // Rebinds all rows so their click listeners pick up the new positions.
        notifyDataSetChanged();
    }

    /**
     * Implemented by the adapter's context; CameraClickListener casts the context to this type.
     */
    public interface CameraActionListener {
        void onCameraSelected(String cameraUUM, String cameraPass);
    }

    /**
     * Raw AsyncTask: onPreExecute shows the loading dialog, doInBackground makes the GET request
     * off the main thread, and onPostExecute parses the reply and starts the player on the main
     * thread. execute must receive a String array whose first element is the camera id.
     */
    public class StreamUrlTask extends AsyncTask {
        public String sessionResponse = null;
        public String location=null;

        public StreamUrlTask(CameraItemClickListener listener) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(context);
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // The stored username and password are sent as the two credential arguments of the
            // request.
            String token = SessionManager.getInstance(context).getUsername();
            String sessionID = SessionManager.getInstance(context).getPassword();
            NetworkClient networkClient = new NetworkClient();

            // Assembled from the API base URL, "/camera/", the camera id and "/sldp", so id abc
            // gives a path ending in /camera/abc/sldp.
            String url = UrlBuilder.concat(
                    UrlBuilder.concat(MediaUtils.getApiBaseUrl(context),
                            "/camera/"),
                    ((String[]) objects)[0],
                    "/sldp") ;
            Context appContext = context;
            sessionResponse = networkClient.getRequest(url,
                    token,
                    sessionID);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Dismissed before any branch, so the dialog closes whether or not the request
            // succeeded.
            MediaUtils.dismissLoading();

            if (sessionResponse != null) {

                try {
                    JSONObject obj = new JSONObject(sessionResponse);
                    // If the reply is not JSON or lacks "location", the exception is logged and
                    // location stays null, so neither the player nor a toast appears.
                    location = obj.getString("location");

                } catch (JSONException e) {

                    e.printStackTrace();
                }
                // Playback options are written to the shared ParamStore before the player starts;
                // they are set even when no location was found.
                ParamStore.INSTANCE.params.put("offset", 0);
                ParamStore.INSTANCE.params.put("buffering", 1000);
                if (location!= null && !location.isEmpty()) {
                    String resolved = StreamUrlResolver. resolveStreamUrl(location);
                    Uri locationUrl = Uri.parse(resolved);
                    String scheme = locationUrl.getScheme();
                    // Host and path come from the resolved URL before decoding; only the token is
                    // taken from the decoded text.
                    String address = locationUrl.getAuthority();
                    String path = locationUrl.getPath();
                    Set<String> queries= locationUrl.getQueryParameterNames();
                    String limit = locationUrl.getQueryParameter("limit");
                    try {
                        // Percent-escapes are decoded so the token is copied in plain form; for
                        // example, "%3D" becomes "=".
                        resolved = URLDecoder.decode(resolved, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Everything after the first "token=" is taken, including any later
                    // parameters. If "token=" is absent, a failure toast is shown and no player is
                    // started.
                    String[] tokenParts = resolved. split("token=");
                    if (tokenParts.length < 2) {
                        Toast.makeText(context, context.getString(R.string.connection_status_unknown_fail) , Toast.LENGTH_LONG).show();
                        return;
                    }
                    String token = tokenParts[1];
                    streamUrl = "wss://" + address + path + "?token=" + token;
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.setData(Uri.parse(streamUrl));
                    context.startActivity(intent);
                }
            } else {
                // A null reply from the request shows the failure toast and starts nothing.
                Toast.makeText(context, context.getString(R.string.connection_status_unknown_fail) , Toast.LENGTH_LONG).show();
            }
        }

    }
}
