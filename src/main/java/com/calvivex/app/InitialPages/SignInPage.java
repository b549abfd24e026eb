/*
 * Signs a user in. onCreate binds the three fields and hands the button and both links to listener
 * classes. SignInTask captures the typed email and password and the current community value when
 * it is built, and requests the login on a worker thread. Back on the UI thread it either shows
 * the server's refusal or stores the session and replaces this screen with the home screen.
 */
package com.calvivex.app.InitialPages;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.auth.OpenForgotPasswordListener;
import app.auth.OpenSignUpListener;
import app.auth.SignInSubmitListener;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with email and password; the optional community is the host of the user's server.
 */
public class SignInPage extends AppCompatActivity {
    public EditText emailField, passwordField, communityField;
    /**
     * Empty means the default server; any other value is used as the host name in the login URL.
     */
    public String community = "";
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        context = this;
        emailField = findViewById(R.id.edt_email);
        passwordField = findViewById(R.id.edt_password);
        communityField = findViewById(R.id.edt_community);
        findViewById(R.id.sign_in_btn).setOnClickListener(new SignInSubmitListener(this));
        findViewById(R.id.sign_up_link).setOnClickListener(new OpenSignUpListener(this));
        findViewById(R.id.forgot_password_link).setOnClickListener(new OpenForgotPasswordListener(this));
    }

    // Checks the typed credentials with the server (Basic auth) and keeps the session on success.
    public class SignInTask extends AsyncTask<String, Void, String> {
        /**
         * These initializers read the views when the task is constructed, so it must be built on
         * the UI thread after the user has typed; later edits don't reach a running task.
         */
        private final String email = emailField.getText().toString().trim();
        private final String password = passwordField.getText().toString().trim();
        private final String host = community;

        public SignInTask(Void unused) {
        }

        @Override
        public void onPreExecute() {
            MediaUtils.showLoadingDialog(SignInPage.this);
        }

        @Override
        public String doInBackground(String... params) {
            // A non-empty host is placed between the https scheme and the /api/mobile path; an
            // empty one falls back to the app's default base URL.
            String baseUrl = host.isEmpty() ? MediaUtils.getApiBaseUrl(getApplicationContext())
                    : "https://" + host + "/api/mobile";
            // The email and password go as the request's credentials; a null result is turned into
            // the generic error toast in onPostExecute.
            return new NetworkClient().getRequest(baseUrl + "/login", email, password);
        }

        @Override
        public void onPostExecute(String response) {
            // Closed first so the dialog disappears on every outcome, including the early returns
            // below.
            MediaUtils.dismissLoading();
            if (response == null) {
                Toast.makeText(context, getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Any httpCode other than 200 is a refusal: the server's message is shown in a
                // dialog and the user stays on this screen.
                if (json.getInt("httpCode") != 200) {
                    MediaUtils.createMessageDialog(json.getString("message"), context).show();
                    return;
                }
                // The credentials, the host and the reply's detail object are handed to the
                // session before leaving this screen.
                SessionManager.getInstance(context).saveSignIn(email, password, host, json.getJSONObject("detail"));
                Intent intent = new Intent(context, MainActivity.class);
                // An empty value is passed for the notification incident extra, because the home
                // screen is opened directly rather than from a notification.
                intent.putExtra("incident_uuid_from_notification", "");
                startActivity(intent);
                // finish removes the sign-in screen, so pressing back on the home screen doesn't
                // return here.
                finish();
            } catch (JSONException e) {
                // Reached when the reply isn't JSON or lacks httpCode, message or detail.
                Toast.makeText(context, getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
