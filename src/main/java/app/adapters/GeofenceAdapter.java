/*
 * Lists geofence entries by fileName. Each row has a name listener (Renderer) and a delete
 * listener, and both receive the row position. NotificationFilterTask sends an HTTP DELETE for the
 * current filter value using the session credentials. On any non-null response it calls
 * refreshAfterFilter, which shows GeofenceFragment's empty-state views when items is empty and
 * rebinds all rows. Credentials are read from SessionManager both in the constructor and again
 * inside the task.
 */
package app.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.GeofenceFragment;
import app.media.util.MediaUtils;
import app.model.AttachmentInfo;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.List;

public class GeofenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Rows and the item count come from this list; notifications is a separate copy taken in the
     * constructor and is not used for binding.
     */
    public List<AttachmentInfo> items = null;
    public Context context;
    /**
     * Path segment that NotificationFilterTask appends to the filter URL; it must be set before
     * the task runs.
     */
    public String filter = "";
    public ArrayList<AttachmentInfo> notifications;
    public String userName, password;


    public GeofenceAdapter(Context context, List<AttachmentInfo> items) {
        super();
        this.items = items;
        this.context = context;
        this.notifications = new ArrayList<>();
        this.notifications.addAll(items);

        // Credentials are read once here and kept in public fields.
        this.userName = SessionManager.getInstance(this.context).getUsername();
        this.password = SessionManager.getInstance(this.context).getPassword();
        String uPWord = userName + ":" + password;
        Base64.encodeToString(uPWord.getBytes(), Base64.NO_WRAP);
    }

    public class GeofenceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView deleteButton;

        public GeofenceViewHolder(View view) {
            super(view);
            deleteButton = view.findViewById(R.id.delete_btn);
            nameText = view.findViewById(R.id.geofences_name);

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        GeofenceViewHolder mHolder = (GeofenceViewHolder) holder1;
        AttachmentInfo data = items.get(position);
        mHolder.nameText.setText(data.fileName);

        // Both listeners take the position fixed at bind time.
        mHolder.nameText.setOnClickListener(new Renderer(this, position));
        mHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = UrlBuilder.inflate(parent, R.layout.geofences_list_raw, parent, false);
        return new GeofenceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Run it only after filter is set. onPreExecute shows a loading dialog that onPostExecute
     * dismisses on both outcomes.
     */
    public class NotificationFilterTask extends AsyncTask<String, String, String> {


        public String result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(context);


        }

        @Override
        protected String doInBackground(String... params) {

            String uName = SessionManager.getInstance(context).getUsername();
            String pWord = SessionManager.getInstance(context).getPassword();
            NetworkClient http = new NetworkClient();
            // With filter "abc", the request targets the API base followed by
            // "/notification/filter/abc".
            String mediaFileUrl = UrlBuilder
                    .builderOf(MediaUtils.getApiBaseUrl(context), "/notification/filter/")
                    .append(filter)
                    .toString();
            result = http.deleteRequest(mediaFileUrl, uName, pWord);

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            MediaUtils.dismissLoading();

            // A null response counts as failure and leaves the list untouched with a long toast;
            // any non-null body triggers the refresh.
            if (response != null) {

                refreshAfterFilter();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }


    }
    /**
     * Uses GeofenceFragment's static views, so they must exist when this runs. An empty list
     * shows both of them.
     */
    public void refreshAfterFilter(){

        // Only shows the empty-state views; this method never hides them when rows exist.
        if(items.size()==0){
            GeofenceFragment.emptyText.setVisibility(View.VISIBLE);
            GeofenceFragment.emptyIcon.setVisibility(View.VISIBLE);
        }
        notifyDataSetChanged();
    }
}
