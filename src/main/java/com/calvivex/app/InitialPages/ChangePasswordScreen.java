/*
 * Lets a signed-in user change their password. The Done handler checks the three fields in a fixed
 * order and, when the device is online, stores the trimmed new password in newPassword and starts
 * PasswordChangeTask. The task posts the typed current password and the new one as form fields to
 * the passwordreset endpoint, authenticating with the username and password held by
 * SessionManager. On a JSON reply whose httpCode is 200 it saves the new password to
 * SessionManager and closes the screen; any other reply shows a failure toast.
 */
package com.calvivex.app.InitialPages;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import app.gesture.PasswordStrength;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;

import ui.dialog.ProgressDialogHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordScreen extends AppCompatActivity {

	public ChangePasswordScreen activity;
	public ImageView backButton;
	public TextView nextButton;
	public EditText currentPasswordField, newPasswordField, confirmPasswordField;
	public AlertDialog progressDialog;
	public String newPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_screen);
    	activity = this;
    	backButton = findViewById(R.id.action_bar_back);
    	nextButton = findViewById(R.id.action_bar_next);
    	currentPasswordField = findViewById(R.id.edt_current_password);
    	newPasswordField = findViewById(R.id.edt_new_password);
    	confirmPasswordField = findViewById(R.id.edt_confirm_password);

    	progressDialog = new ProgressDialogHelper(activity, getResources().getString(R.string.please_wait_loading));
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setCancelable(false);

		// The action-bar next button is shown and relabelled Done because this screen submits from
		// it.
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText(getResources().getText(R.string.done));

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Strength is computed from the trimmed new password before any check runs, even
				// when an earlier check returns.
				PasswordStrength passStrength = PasswordStrength.evaluate(newPasswordField.getText().toString().trim());

				// Each check marks the first failing field and returns, so one tap shows one
				// error: current empty, new empty, strength, length, confirm empty, then mismatch.
				if (currentPasswordField.getText().toString().trim().isEmpty()) {
					currentPasswordField.setError(getString(R.string.enter_current_password));
					return;
				}
				if (newPasswordField.getText().toString().trim().isEmpty()) {
					newPasswordField.setError(getString(R.string.error_enter_password));
					return;
				}
				// The label must equal the literal strings "Strong" or "Very Strong"; any other
				// label is rejected.
				if (!(passStrength.getLabel(getApplicationContext()).equals("Strong") || passStrength.getLabel(getApplicationContext()).equals("Very Strong"))) {
					newPasswordField.setError(getString(R.string.passwordConditionTxt));
					return;
				}
				// A password rated strong is still refused below 11 characters after trimming: 10
				// characters fails and 11 passes.
				if ((newPasswordField.getText().toString().trim()).length() < 11) {
					newPasswordField.setError(getString(R.string.error_password_length));
					return;
				}
				if (confirmPasswordField.getText().toString().trim().isEmpty()) {
					confirmPasswordField.setError(getString(R.string.error_enter_password));
					return;
				}
				// Both values are trimmed before comparing, so "pass1 " and "pass1" count as
				// equal.
				if(!confirmPasswordField.getText().toString().trim().equals(newPasswordField.getText().toString().trim())){
					confirmPasswordField.setError(getString(R.string.error_enter_new_password_again));
					return;
				}
				String userAndPass = SessionManager.getInstance(ChangePasswordScreen.this).getUsername() + ":" + SessionManager.getInstance(ChangePasswordScreen.this).getPassword();
				Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP);
				
				MediaUtils.hideKeyboard(ChangePasswordScreen.this);

				// The network check runs only after every field check passes and the keyboard is
				// hidden; offline, a dialog appears and no task starts.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (!MediaUtils.isNetworkConnected(connectivityManager)) {
					MediaUtils.showNoInternetDialog(ChangePasswordScreen.this);
				} else {
					// Kept in a field so the background post and the later save both use exactly
					// the value checked here.
					newPassword = newPasswordField.getText().toString().trim();
					new PasswordChangeTask().execute();
				}
			}
		});
	}

	// Async task to send passwords to save on the server
	public class PasswordChangeTask extends AsyncTask<String, Void, String> {

		/**
		 * Holds the raw reply; doInBackground also returns it, and onPostExecute works from that
		 * returned value.
		 */
		public String response = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			MediaUtils.showLoadingDialog(ChangePasswordScreen.this);
		}

		@Override
		public String doInBackground(String... params) {
			// The stored credentials are read at send time, so the request authenticates with the
			// password saved before this change.
			String username =  SessionManager.getInstance(getApplicationContext()).getUsername();
			String password =  SessionManager.getInstance(getApplicationContext()).getPassword();
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The old password is the one typed in the current-password field, for the server to check.
			nameValuePairs.add(new BasicNameValuePair("oldpassword", currentPasswordField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("newpassword", newPassword));
			NetworkClient client = new NetworkClient();
			getApplicationContext();
			// The stored credentials authenticate the request.
			response = client.postFormRequest(MediaUtils.getApiBaseUrl(getApplicationContext()) + "/passwordreset", username, password, nameValuePairs);
			return response; 
		}

		@Override
		public void onPostExecute(String response) {
			// onPostExecute already runs on the UI thread, so runOnUiThread dismisses the loading
			// dialog at once, before the reply is parsed.
			runOnUiThread(MediaUtils::dismissLoading);
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					// Success is judged by the httpCode field inside the JSON body; getInt throws
					// if that field is missing.
					int status = json.getInt("httpCode");
					if (status == 200) {
						// The session password is replaced only after a 200 reply, so later
						// authenticated requests use the new value.
						SessionManager.getInstance(activity).savePassword(newPassword);

						Toast.makeText(ChangePasswordScreen.this, getResources().getString(R.string.password_updated_successfully), Toast.LENGTH_SHORT).show();	
						finish();
					} else {
						Toast.makeText(ChangePasswordScreen.this, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A body that is not JSON or lacks httpCode is only logged: no toast appears
					// and the screen stays open.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ChangePasswordScreen.this, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
