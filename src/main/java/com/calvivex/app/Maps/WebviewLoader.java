/*
 * Shows one web page in a WebView, titled in the action bar. By default these are the url and
 * title extras, but a MapPage caller gets the static floor plans page on the API host instead.
 */
package com.calvivex.app.Maps;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvivex.app.R;

import app.media.util.MediaUtils;

/**
 * A web page in the app: the settings rows' pages (extras From="SettingsPage", url, title), or the
 * community's static floor plans from the map (From="MapPage").
 */
public class WebviewLoader extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        webView = findViewById(R.id.webview);
        // JavaScript stays off on this screen, unlike the indoor map screen.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.action_bar_back).setOnClickListener(view -> finish());
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if ("MapPage".equals(getIntent().getStringExtra("From"))) {
            // For MapPage, any url and title extras are ignored, and only the authority of the API
            // base URL is kept.
            url = "https://" + Uri.parse(MediaUtils.getApiBaseUrl(this)).getAuthority() + "/floorplans";
            title = getString(R.string.staticfloorplans);
        }
        ((TextView) findViewById(R.id.action_bar_title)).setText(title);
        webView.loadUrl(url);
    }
}
