/*
 * Builds the camera page URL from the API base and the camera_uuid extra, then loads it in a
 * JavaScript-enabled WebView.
 */
package com.calvivex.app.CustomViews;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvivex.app.R;

import java.util.Collections;

import app.gesture.WebviewCloseListener;
import app.media.util.MediaUtils;

/**
 * A camera's web view: the community server's page of the camera (extras camera_uuid, and
 * camera_pass "true" when the page may use the user's credentials).
 */
public class SampleWebview extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.action_bar_back).setOnClickListener(new WebviewCloseListener(this));
        String url = MediaUtils.getApiBaseUrl(this) + "/camera/" + getIntent().getStringExtra("camera_uuid");
        // The Authorization header goes only on this first load, and only when the extra is
        // exactly the string true.
        if ("true".equals(getIntent().getStringExtra("camera_pass"))) {
            webView.loadUrl(url, Collections.singletonMap("Authorization", MediaUtils.basicAuthHeader(this)));
        } else {
            webView.loadUrl(url);
        }
    }
}
