/*
 * Opens the community's indoor map page in a WebView with JavaScript on. It sits under a titled
 * action bar whose back button closes the screen.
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
 * The community's dynamic floor plans, opened from the map's style dialog (From="MapPage"): the
 * indoor map SDK is not part of the app here, so its web page on the community host is shown.
 */
public class MicelloIndoor extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.action_bar_back).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.dynamicfloorplans);
        // Only the authority (host and port) of the API base URL is kept. Its scheme and path are
        // dropped in favour of https and /indoormap.
        webView.loadUrl("https://" + Uri.parse(MediaUtils.getApiBaseUrl(this)).getAuthority() + "/indoormap");
    }
}
