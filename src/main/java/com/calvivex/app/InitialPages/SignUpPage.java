/*
 * Collects a registration form. onCreate binds the fields and tracks the chosen country from the
 * spinner. It also redraws the password strength label on every edit, and hands the submit and
 * back buttons to listener classes. SignUpTask posts the strings held in the public String fields
 * to /register, on the community's server or the default one. On success it closes the screen;
 * otherwise it shows the server's message.
 */
package com.calvivex.app.InitialPages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import app.auth.CloseSignUpListener;
import app.auth.SignUpSubmitListener;
import app.gesture.PasswordStrength;
import app.media.util.MediaUtils;
import app.service.NetworkClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user on the community's server (or the default one).
 */
public class SignUpPage extends AppCompatActivity {
    public EditText displayNameField, emailField, passwordField, confirmPasswordField, phoneField,
            accessCodeField, communityField;
    public Spinner countrySpinner;
    public TextView passwordStrengthView;
    /**
     * Read by SignUpTask on its worker thread, so they must be filled before the task runs.
     * community must be at least an empty string, because isEmpty is called on it.
     */
    public String displayName, email, password, confirmPassword, phone, accessCode, community;
    // The first entry of the list is the prompt, which counts as no country.
    public String country = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        displayNameField = findViewById(R.id.edt_display_name);
        emailField = findViewById(R.id.edt_email);
        passwordField = findViewById(R.id.edt_password);
        confirmPasswordField = findViewById(R.id.edt_confirm_password);
        phoneField = findViewById(R.id.edt_phone);
        accessCodeField = findViewById(R.id.edt_access_code);
        communityField = findViewById(R.id.edt_community);
        countrySpinner = findViewById(R.id.spinner_country);
        passwordStrengthView = findViewById(R.id.password_strength);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the prompt row again after a country clears the choice back to empty.
                country = position == 0 ? "" : parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // An emptied list also leaves no country.
                country = "";
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-scored after every edit on the trimmed text, so leading or trailing spaces
                // don't raise the strength shown.
                passwordStrengthView.setText(PasswordStrength.evaluate(s.toString().trim()).getLabel(SignUpPage.this));
            }
        });
        findViewById(R.id.sign_up_btn).setOnClickListener(new SignUpSubmitListener(this));
        findViewById(R.id.action_bar_back).setOnClickListener(new CloseSignUpListener(this));
    }

    // Sends the registration; the server answers {httpCode, message}.
    public class SignUpTask extends AsyncTask<String, Void, String> {
        public SignUpTask(Void unused) {
        }

        @Override
        public void onPreExecute() {
            MediaUtils.showLoadingDialog(SignUpPage.this);
        }

        @Override
        public String doInBackground(String... params) {
            // Same server choice as sign-in: an empty community uses the default API base;
            // otherwise the community host is used under https with /api/mobile.
            String baseUrl = community.isEmpty() ? MediaUtils.getApiBaseUrl(getApplicationContext())
                    : "https://" + community + "/api/mobile";
            // The names are the server's form keys; country is sent empty when no country was
            // chosen.
            ArrayList<NameValuePair> fields = new ArrayList<>();
            fields.add(new BasicNameValuePair("displayname", displayName));
            fields.add(new BasicNameValuePair("email", email));
            fields.add(new BasicNameValuePair("password", password));
            fields.add(new BasicNameValuePair("phone", phone));
            fields.add(new BasicNameValuePair("country", country));
            fields.add(new BasicNameValuePair("accesscode", accessCode));
            // An empty username and password: the registration is sent without credentials.
            return new NetworkClient().postFormRequest(baseUrl + "/register", "", "", fields);
        }

        @Override
        public void onPostExecute(String response) {
            // Closed before any outcome, so a failed or refused request never leaves the dialog
            // showing.
            MediaUtils.dismissLoading();
            if (response == null) {
                Toast.makeText(SignUpPage.this, getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // On 200 the message is shown as a long toast while the screen closes. Any other
                // code keeps the form open, with the message in a dialog, so the user can correct
                // it.
                if (json.getInt("httpCode") == 200) {
                    Toast.makeText(SignUpPage.this, json.getString("message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    MediaUtils.createMessageDialog(json.getString("message"), SignUpPage.this).show();
                }
            } catch (JSONException e) {
                Toast.makeText(SignUpPage.this, getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
