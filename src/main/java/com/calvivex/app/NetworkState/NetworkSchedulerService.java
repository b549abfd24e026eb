/*
 * Keeps a connectivity-change receiver registered while its scheduled job runs, and posts one
 * outbox payload as JSON to the API's incident endpoint using the session's stored credentials.
 * When the reply reports httpCode 200, the inner task reloads the outbox list stored as JSON in
 * SessionManager, drops the entry holding the posted payload, saves the list back and broadcasts
 * an outbox-update intent. The receiver is registered in onStartJob and unregistered in onStopJob,
 * so those calls pair up.
 */
package com.calvivex.app.NetworkState;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import app.outbox.OutboxItem;
import app.network.sync.NetworkChangeReceiver;
import app.network.sync.ServiceListTypeToken;
import app.service.NetworkClient;
import app.service.SessionManager;
import com.google.gson.Gson;
import app.util.UrlBuilder;
import app.media.util.MediaUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NetworkSchedulerService extends JobService implements NetworkChangeReceiver.ServiceRef {
	public static boolean wasOffline = true;

	public ArrayList<OutboxItem> outboxItems = new ArrayList<OutboxItem>();

	public NetworkChangeReceiver receiver;

	 @Override
	 public void onCreate() {
		 super.onCreate();

		 receiver = new NetworkChangeReceiver(this);
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 return Service.START_NOT_STICKY;
	 }

	 @Override
	 public boolean onStartJob(JobParameters params) {

		 registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		 // Returning true keeps the job active after this method returns, until the scheduler
		 // stops it.
		 return true;
	 }

	 @Override
	 public boolean onStopJob(JobParameters params) {
		 try {
			 // Unregistering a receiver that is not registered throws IllegalArgumentException,
			 // for example when onStopJob runs twice, so that case is only logged.
			 unregisterReceiver(receiver);
		 }
		 catch (IllegalArgumentException iae)
		 {
			 iae.printStackTrace();
		 }

		 // Returning true asks the scheduler to run the job again later.
		 return true;
	 }

	public class ServiceSyncTask extends AsyncTask<String, String, String> {

		public String result;
		public String payload;

		@Override
		public String doInBackground(String[] params) {

			String username = SessionManager.getInstance(getApplicationContext()).getUsername();
			String password = SessionManager.getInstance(getApplicationContext()).getPassword();

			NetworkClient networkClient = new NetworkClient();

			String url = UrlBuilder.concat(MediaUtils.getApiBaseUrl(getApplicationContext()), "/incident");


			try {
				getApplicationContext();

				// The payload is kept so onPostExecute can find the same entry in the outbox.
				payload = params[0];
				result = networkClient.postJsonRequest(username, password, url, params[0]);
			}
			catch (Exception e){
				e.printStackTrace();
				// A null result makes accepted return false, so the stored outbox stays unchanged.
				result = null;
			}

			return result;
		}

		/**
		 * Once the server accepted the item, removes it from the stored outbox and notifies outbox
		 * listeners.
		 */
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);

			// Without a 200 reply the post failed, so the outbox is left untouched.
			if (accepted(result)) {
				Gson jsonHelper = new Gson();

				String retrievedJson = SessionManager.getInstance(getApplicationContext()).getOutboxJson();

				Type typeOfT = new ServiceListTypeToken(this).getType();

				outboxItems = jsonHelper.fromJson(retrievedJson, typeOfT);

				if (outboxItems != null && outboxItems.size() > 0) {

					for (int i = 0; i < outboxItems.size(); i++) {
						// Only the first matching entry is removed, so a duplicate payload stays
						// queued.
						if (payload.equals(outboxItems.get(i).payload)) {
							outboxItems.remove(i);
							break;
						}
					}

					retrievedJson = jsonHelper.toJson(outboxItems);

					SessionManager.getInstance(getApplicationContext()).setOutboxJson(retrievedJson);


				} else {
					// An empty or unparsable stored list is saved as an empty string.
					SessionManager.getInstance(getApplicationContext()).setOutboxJson("");
				}


				NetworkSchedulerService.this.sendBroadcast(new Intent("com.calvivex.UPDATE_OUTBOX"));
			}
		}

		private boolean accepted(String reply) {
			try {
				// A reply of {"httpCode":200} is accepted, while {"httpCode":500}, a reply without
				// that key, or text that is not JSON returns false.
				return reply != null && new JSONObject(reply).getInt("httpCode") == 200;
			} catch (JSONException e) {
				return false;
			}
		}

		/**
		 * The int argument is ignored.
		 */
		public ServiceSyncTask(int i) {}
	}

}
