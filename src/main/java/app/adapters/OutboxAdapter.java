/*
 * Lists outbox reports in a RecyclerView, each with a status image and its description. A row
 * click goes to OutboxDeleteListener, which can resend a failed report through IncidentSendTask or
 * remove it with removeItem. removeItem deletes the report from the outbox JSON kept by
 * SessionManager as well as from the items and pendingItems lists, whose positions must stay
 * aligned. After a send that returns a response, the task finds the report by its payload, removes
 * it and broadcasts com.calvivex.UPDATE_OUTBOX.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.media.util.MediaUtils;
import app.outbox.OutboxItem;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

/**
 * OutboxAdapter is a RecyclerView adapter listing the reports kept in the outbox.
 */
public class OutboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself, so removeItem also removes from it.
     */
    public List<OutboxItem> items;
    public Context context;
    /**
     * Starts as a copy of items in the same order; the listeners look reports up here by row
     * position.
     */
    public ArrayList<OutboxItem> pendingItems;

    public OutboxAdapter(Context context, List<OutboxItem> items) {
        this.items = items;
        this.context = context;
        this.pendingItems = new ArrayList<>();
        pendingItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        OutboxViewHolder outboxViewHolder = (OutboxViewHolder) holder;
        OutboxItem item = items.get(i);
        // The image follows the failed flag: post_status_true for a failed report,
        // post_status_false otherwise.
        outboxViewHolder.statusImage.setImageResource(item.failed ? R.drawable.post_status_true : R.drawable.post_status_false);
        try {
            // A blank description shows the no_description text; a null one throws, is caught, and
            // leaves the recycled row's old text in place.
            if (item.description.trim().equals("")) {
                outboxViewHolder.messageView.setText(context.getString(R.string.no_description));
            } else {
                outboxViewHolder.messageView.setText(item.description);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        outboxViewHolder.layoutView.setOnClickListener(new OutboxDeleteListener(this, i));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = UrlBuilder.inflate(viewGroup, R.layout.outbox_list_item_raw, viewGroup, false);
        return new OutboxViewHolder(v);
    }

    /**
     * Removes the report at this position from the stored outbox (the first stored item with its
     * request body) and from both lists, and redraws the rows from there on.
     */
    public void removeItem(int position) {
        Gson gson = new Gson();
        List<OutboxItem> stored = gson.fromJson(SessionManager.getInstance(context).getOutboxJson(), new TypeToken<List<OutboxItem>>() {
        }.getType());
        if (stored != null) {
            for (int i = 0; i < stored.size(); i++) {
                // Stored reports are matched by payload only, and only the first match is removed,
                // so one of two identical payloads stays stored.
                if (stored.get(i).payload.equals(items.get(position).payload)) {
                    stored.remove(i);
                    break;
                }
            }
            // Skipped when no outbox JSON is stored, but the display lists below are still
            // updated.
            SessionManager.getInstance(context).setOutboxJson(gson.toJson(stored));
        }
        items.remove(position);
        pendingItems.remove(position);
        notifyItemRemoved(position);
        // Rows from position on are rebound so their listeners capture their new, shifted
        // positions.
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Background task that sends an outbox report to the incident endpoint.
     * On success the sent report leaves the outbox and an outbox update is broadcast.
     */
    public class IncidentSendTask extends AsyncTask<String, Void, String> {
        public String response = null;
        /**
         * Becomes "no" when the request throws; onPostExecute does not read it and decides by
         * response alone.
         */
        public String status = "yes";
        private String payload;

        // The listener argument is not used.
        public IncidentSendTask(OutboxDeleteListener listener) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {

            String deviceId = SessionManager.getInstance(context).getUsername();
            String accountName = SessionManager.getInstance(context).getPassword();

            NetworkClient request = new NetworkClient();
            String baseUrl = MediaUtils.getApiBaseUrl(context);
            String url = baseUrl + "/incident";
            try {
                // params[0] is the report's payload, kept so onPostExecute can find the same
                // report after the request.
                payload = params[0];
                response = request.postJsonRequest(deviceId, accountName, url, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                status = "no";
            }

            return status;
        }

        @Override
        public void onPostExecute(String status) {

            // A null response means the request failed, and the report then stays in the outbox.
            if (response != null) {
                for (int i = 0; i < items.size(); i++) {
                    // The report is found again by payload, since rows may have moved while the
                    // request ran.
                    if (items.get(i).payload.equals(payload)) {
                        removeItem(i);
                        break;
                    }
                }
                context.sendBroadcast(new Intent("com.calvivex.UPDATE_OUTBOX"));
            }
        }
    }

    public class OutboxViewHolder extends RecyclerView.ViewHolder {
        public TextView messageView;
        public ImageView statusImage;
        public LinearLayout layoutView;

        public OutboxViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.messageText);
            statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            layoutView = (LinearLayout) itemView.findViewById(R.id.outbox_layout);
        }
    }
}
