/*
 * Saves a new streaming connection from a name and a URL typed by the user. The URL is checked
 * with UrlParser first. On success, a ConnectionConfig is filled from the parse result and stored,
 * and then the screen closes.
 */
package com.calvivex.app.LarixBroadCast.preference;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import app.core.streaming.connection.ConnectionConfig;
import app.core.streaming.connection.UrlParser;
import app.util.UrlBuilder;

/**
 * Adds a saved connection: a name and a URL that UrlParser accepts (the host names a connection
 * left unnamed); the login in the URL becomes the connection's login.
 */
public class ConnectionWizard extends AppCompatActivity {
    public EditText nameInput;
    public EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_wizard);
        nameInput = findViewById(R.id.connection_name);
        urlInput = findViewById(R.id.connection_url_input);
        // Save is the only action here; leaving by Back stores nothing.
        findViewById(R.id.save_connection).setOnClickListener(v -> save());
    }

    public void save() {
        String url = UrlBuilder.getTrimmedText(urlInput);
        UrlParser.ParseResult result = UrlParser.parse(this, url);
        // A null url in the result means parsing failed. The error goes on the URL box and nothing
        // is saved, so the screen stays open for a correction.
        if (result.url == null) {
            urlInput.setError(result.errorMessage);
            return;
        }
        ConnectionConfig connection = new ConnectionConfig();
        String name = UrlBuilder.getTrimmedText(nameInput);
        // A name that is blank after trimming falls back to the host taken from the parse result.
        connection.name = name.isEmpty() ? result.host : name;
        // The trimmed text as typed is stored, not result.url.
        connection.url = url;
        connection.username = result.username;
        connection.password = result.password;
        connection.keyLength = 16;
        connection.save();
        finish();
    }
}
