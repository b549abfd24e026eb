/*
 * Asks the server to send a password-reset message for an email address. Listener objects attached
 * in onCreate handle the send button, the back button and focus on the email field.
 * requestPasswordReset hides the keyboard and, when a network connection exists, starts
 * PasswordResetTask. The task builds a GET URL from the email and zone fields, sends it with empty
 * username and password, and stores the reply in its response field. onPostExecute parses that
 * reply to show either a fixed success toast or the server's message, so email and zone must be
 * assigned before the task runs.
 */
package com.calvivex.app.InitialPages;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import app.auth.ClearErrorOnFocusListener;
import app.auth.ForgotPasswordCloseListener;
import app.auth.ForgotPasswordSubmitListener;
import app.media.util.MediaUtils;
import app.service.ApiConstants;
import app.service.NetworkClient;

import ui.dialog.ProgressDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ForgotPasswordScreen extends AppCompatActivity {
	public ForgotPasswordScreen activity;
	public TextView titleText;
	public String email;
	public ImageView backButton;
	public Button sendButton;
	public EditText emailField,zoneField;
	/**
	 * Read by PasswordResetTask, which calls isEmpty on it, so it must be non-null by then.
	 */
	public String  zone;
	public ProgressDialogHelper progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_forgot_password );
    	activity = this;
        sendButton = findViewById(R.id.send_btn);
        backButton = findViewById(R.id.action_bar_back);
        titleText = findViewById( R.id.action_bar_title);
        emailField = findViewById(R.id.email_forgot_pwd);
		zoneField=findViewById(R.id.zone_forgot_pwd);
		progressDialog = new ProgressDialogHelper(activity, getResources().getString(R.string.please_wait_loading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
        titleText.setText(getString(R.string.forgot_password));
        sendButton.setOnClickListener(new ForgotPasswordSubmitListener(activity));
        backButton.setOnClickListener(new ForgotPasswordCloseListener(activity));
        emailField.setOnFocusChangeListener(new ClearErrorOnFocusListener(activity));
	}
	@Override
	public void onBackPressed() {
		// The back key runs this exit step and then finishes directly, without calling
		// super.onBackPressed.
		ScreenExitHandler.onExit();
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Single entry for a send: offline it only shows the no-internet dialog, online it starts one
	 * reset task.
	 */
	public final void requestPasswordReset() {

		MediaUtils.hideKeyboard(this);
   		 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(!MediaUtils.isNetworkConnected(connectivityManager)){
			MediaUtils.showNoInternetDialog(this);
		}
		else{
			new PasswordResetTask().execute();
		}
	}

	public class PasswordResetTask extends AsyncTask<String, Void, String>
	{
		public String response = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			MediaUtils.showLoadingDialog(ForgotPasswordScreen.this);
		}

		@Override
		public String doInBackground(String... params) {
			final String url;
			// The email is URL-encoded, so "a@b" becomes "a%40b"; if encoding fails the raw email
			// is used, and a null email is left as is.
			String encodedEmail = email;
			if (email != null) {
				try {
					encodedEmail = URLEncoder.encode(email, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// An empty zone selects the default API base with path /passwordreset; otherwise zone
			// is used as an https host with path /api/mobile/passwordreset.
			if (zone.isEmpty()) {
				url = ApiConstants.baseUrl + "/passwordreset?email=" +encodedEmail;
			} else {
				url = "https://" + zone + "/api/mobile/passwordreset?email=" +encodedEmail;

			}
			NetworkClient client = new NetworkClient();
			// The request carries empty username and password strings.
			response = client.getRequest(url, "", "");
			// The result is read from the response field in onPostExecute
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			runOnUiThread(MediaUtils::dismissLoading);
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					int status = json.getInt("httpCode");
					// The message field is read before the status check, so even a 200 reply
					// without it throws and shows nothing.
					String message = json.getString("message");
					if (status == 200) {
						Toast.makeText(ForgotPasswordScreen.this, getResources().getString(R.string.password_sent), Toast.LENGTH_SHORT).show();
					}
					else {
						// Non-200 replies show the server's own message text instead of a fixed
						// string.
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) { 
					// Any parsing failure is only logged; the user sees no toast.
					e.printStackTrace();
				}
			}else {
				// A null reply, such as a failed request, gets a long toast built with the
				// application context.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_process_your_request),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
