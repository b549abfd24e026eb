/*
 * Lists channels in a RecyclerView, each with its icon, its title and a toggle that shows the
 * channel's enabled flag. Clicks on titles and toggles are handed to ChannelInfoClickListener and
 * ChannelCheckListener with the row's item. A notification change is sent by
 * sendNotificationStatus, which checks connectivity first and then runs NotificationUpdateTask.
 * The task posts the adapter's channelUuid field and the chosen flag to the
 * MembershipNotificationStatus endpoint, shows a loading dialog while it runs, and reports failure
 * with a toast.
 */
package app.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.http.message.BasicNameValuePair;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.util.MediaUtils;
import app.model.ChannelItem;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

/**
 * RecyclerView adapter listing channels, each with a toggle for its notifications.
 */
public class ChannelNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public ArrayList<ChannelItem> channels;
	public Context context;
	/**
	 * Read by doInBackground when the task runs, not when the task is created, so it must hold the
	 * target channel's uuid by then; it is sent as the channeluuid form field.
	 */
	public String channelUuid;
	/**
	 * Copies the given channels into the adapter's own list.
	 */
	public ChannelNotificationAdapter(Context context,
			ArrayList<ChannelItem> channels) {

		this.context = context;
		this.channels = new ArrayList<ChannelItem>();
		// A separate list, so later adds or removals on the caller's list do not change what this
		// adapter shows.
		this.channels.addAll(channels);
	}

	@Override
	public int getItemCount() {
		return channels.size();
	}

	 @Override
	 public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		 View v = UrlBuilder.inflate(viewGroup, R.layout.channel_row_notification_channel, viewGroup, false);
		 return new ChannelViewHolder(v);
	 }

	 @Override
	 public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		 ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
		 ChannelItem item = channels.get(i);
		 channelViewHolder.titleView.setText(item.title);
		 String url = channels.get(i).iconUrl;
		 String authHeader = MediaUtils.basicAuthHeader(context);
		 LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", authHeader).build();
		 GlideUrl glideUrl = new GlideUrl(url, headers);
		 Glide.with(context).load(glideUrl).placeholder(R.drawable.loading_image).error(R.drawable.loading_image)
		 		.into(channelViewHolder.iconView);
		 channelViewHolder.titleView.setOnClickListener(new ChannelInfoClickListener(this, item));


		 // The old listener is removed before setChecked, because a recycled row still carries the
		 // previous item's listener and setChecked would fire it and send a request for the wrong
		 // channel.
		 channelViewHolder.toggleButton.setOnCheckedChangeListener(null);
		 if (item.enabled) {
			 channelViewHolder.toggleButton.setChecked(true);
		 } else {
			 channelViewHolder.toggleButton.setChecked(false);
		 }
		 channelViewHolder.toggleButton.setOnCheckedChangeListener(new ChannelCheckListener(this, item));
	 }

	public class ChannelViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public ImageView iconView;
		public ToggleButton toggleButton;

		public ChannelViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.list_item_entry_title);
			iconView = (ImageView) itemView.findViewById(R.id.channel_icon);
			toggleButton = (ToggleButton) itemView.findViewById(R.id.channel_toggle_btn);
		}
	}

	/**
	 * Runs on the UI thread for onPreExecute and onPostExecute and on a background thread for
	 * doInBackground; notifyEnabled is fixed at construction and sent as "true" or "false".
	 */
	public class NotificationUpdateTask extends AsyncTask<String, Void, String> {
		public String responseBody=null;
		public final boolean notifyEnabled;
		public NotificationUpdateTask(boolean notifyEnabled) {
			this.notifyEnabled = notifyEnabled;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			MediaUtils.showLoadingDialog(context);
		}

		@Override
		public String doInBackground(String... params) {
			String response=null;
			// The session's username and password are passed to postFormRequest as the request's
			// credentials.
			String deviceId=SessionManager.getInstance(context).getUsername();
			String accountName=SessionManager.getInstance(context).getPassword();
			ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();

			values.add(new BasicNameValuePair("channeluuid",channelUuid));
			values.add(new BasicNameValuePair("notifications", String.valueOf(notifyEnabled)));
			try{
				String baseUrl = MediaUtils.getApiBaseUrl(context);
				String url = baseUrl + "/MembershipNotificationStatus";
				NetworkClient request = new NetworkClient();
				response = request.postFormRequest(url, deviceId, accountName, values);
				responseBody=response;
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Null when the request throws, which onPostExecute treats as failure.
			return response;
		}

		@Override
		public void onPostExecute(String apiResponse) {
			MediaUtils.dismissLoading();
			if(apiResponse!=null){
				try{
					JSONObject respObj = new JSONObject(apiResponse);
					// The reply must be a JSON object with an integer httpCode; a malformed reply
					// only prints its JSONException, with no toast.
					int httpCode=respObj.getInt("httpCode");
					if(httpCode==200){

					}
					else{
						Toast.makeText(context,context.getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
			else{
				Toast.makeText(context,context.getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
				// Rebinding all rows sets each toggle back from its item's enabled flag.
				notifyDataSetChanged();
			}
		}
	}

	public static void sendNotificationStatus(ChannelNotificationAdapter adapter, boolean nEnabled) {
		ConnectivityManager mgr = (ConnectivityManager) adapter.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connection only the no-internet dialog is shown and no task starts.
		if (!MediaUtils.isNetworkConnected(mgr)) {
			MediaUtils.showNoInternetDialog(adapter.context);
		} else {
			NotificationUpdateTask updateTask = adapter.new NotificationUpdateTask(nEnabled);
			updateTask.execute();
		}
	}
}
