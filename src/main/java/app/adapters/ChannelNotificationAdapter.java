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
public class ChannelNotificationAdapter extends RecyclerView.e_2 {

	public ArrayList<ChannelItem> channels;
	public Context context;
	/**
	 * Sent as the channeluuid form field by every NotificationUpdateTask of this adapter.
	 */
	public String channelUuid;
	/**
	 * Copies the given channels into the adapter's own list.
	 */
	public ChannelNotificationAdapter(Context context,
			ArrayList<ChannelItem> channels) {

		this.context = context;
		// A new list, so later changes to the caller's list do not reach this adapter.
		this.channels = new ArrayList<ChannelItem>();
		this.channels.addAll(channels);
	}

	@Override
	public int a() {
		return channels.size();
	}

	 @Override
	 public RecyclerView.a0 f(ViewGroup viewGroup, int i) {
		 View v = UrlBuilder.inflate(viewGroup, R.layout.channel_row_notification_channel, viewGroup, false);
		 return new ChannelViewHolder(v);
	 }

	 @Override
	 public void e(RecyclerView.a0 holder, int i) {
		 ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
		 ChannelItem item = channels.get(i);
		 channelViewHolder.titleView.setText(item.title);
		 String url = channels.get(i).iconUrl;
		 // The icon request carries the session's Authorization header, so icons behind the
		 // account's credentials can load.
		 String authHeader = MediaUtils.basicAuthHeader(context);
		 d.b.a.m.v.j_2.a_2 headersBuilder = new d.b.a.m.v.j_2.a_2();
		 headersBuilder.a("Authorization", authHeader);
		 d.b.a.m.v.j_2 headers = headersBuilder.b();
		 d.b.a.m.v.g_2 glideUrl = new d.b.a.m.v.g_2(url, headers);
		 d.b.a.g_2 requestBuilder = d.b.a.b_2.d(context)
				 .l();
		 requestBuilder.O = glideUrl;
		 requestBuilder.R = true;
		 d.b.a.g_2 requestOptions = (d.b.a.g_2) ((d.b.a.g_2) requestBuilder
				 .f(R.drawable.loading_image))
				 .j(R.drawable.loading_image);

		 requestOptions.w(channelViewHolder.iconView);
		 // Bound on every bind because rows are reused for other items.
		 channelViewHolder.titleView.setOnClickListener(new ChannelInfoClickListener(this, item));


		 // Cleared first so that restoring a reused row's checked state does not fire the previous
		 // item's listener and send an update for it.
		 channelViewHolder.toggleButton.setOnCheckedChangeListener(null);
		 if (item.enabled) {
			 channelViewHolder.toggleButton.setChecked(true);
		 } else {
			 channelViewHolder.toggleButton.setChecked(false);
		 }
		 // Attached only after the state is set, so only user toggles reach it.
		 channelViewHolder.toggleButton.setOnCheckedChangeListener(new ChannelCheckListener(this, item));
	 }

	public class ChannelViewHolder extends RecyclerView.a0 {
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
	 * Posts the notification setting for channelUuid, with a loading dialog shown while the
	 * request runs.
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
			String deviceId=SessionManager.getInstance(context).getDeviceId();
			String accountName=SessionManager.getInstance(context).getAccountName();
			ArrayList<l.a.b.i0.k_2> values = new ArrayList<l.a.b.i0.k_2>();

			values.add(new l.a.b.i0.k_2("channeluuid",channelUuid));
			// Sent as the text "true" or "false".
			values.add(new l.a.b.i0.k_2("notifications", String.valueOf(notifyEnabled)));
			try{
				String baseUrl = MediaUtils.getApiBaseUrl(context);
				String url = baseUrl + "/MembershipNotificationStatus";
				NetworkClient request = new NetworkClient();
				response = request.postFormRequest(url, deviceId, accountName, values);
				responseBody=response;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		public void onPostExecute(String apiResponse) {
			MediaUtils.dismissLoading();
			if(apiResponse!=null){
				try{
					JSONObject respObj = new JSONObject(apiResponse);
					// Success is judged by the httpCode field in the JSON body. A body that is not
					// JSON or lacks httpCode is only logged, with no toast.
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
				a.b();
			}
		}
	}

	/**
	 * Checks connectivity first; when offline a dialog is shown and nothing is sent.
	 */
	public static void sendNotificationStatus(ChannelNotificationAdapter adapter, boolean nEnabled) {
		ConnectivityManager mgr = (ConnectivityManager) adapter.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!MediaUtils.isNetworkConnected(mgr)) {
			MediaUtils.showNoInternetDialog(adapter.context);
		} else {
			NotificationUpdateTask updateTask = adapter.new NotificationUpdateTask(nEnabled);
			updateTask.execute();
		}
	}
}
