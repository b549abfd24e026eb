package app.chat;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvivex.app.R;

import app.util.UrlBuilder;

/**
 * Shows one page in a WebView. Both url and webView are static, so a newly created view replaces
 * the one any earlier instance held.
 */
public class WebViewFragment extends b.n.b.m_2 {

    public static String url;
    public static WebView webView;

    @Override
    public void V() {
        O = true;
        // Uses the static webView set when the view was built. If no view was ever created, this
        // throws NullPointerException.
        webView.removeAllViews();
        webView.destroy();
    }
    @Override
    public void f0() {
        O = true;
        // Pauses the WebView along with the fragment and resumes it below, so the page does no
        // work while hidden.
        webView.onPause();
    }

    @Override
    public void k0() {
        O = true;
        webView.onResume();

    }


    @Override
    public void o0(View view, Bundle savedInstanceState) {
        // Closes any soft keyboard left open from the previous screen.
        InputMethodManager imm = (InputMethodManager) j().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Q.getWindowToken(), 0);

    }

    @Override
    public void Q(Bundle savedInstanceState) {
        super.Q(savedInstanceState);
        G0(true);
    }

    @Override
    public void T(Menu menu, MenuInflater inflater) {
        // Clears every menu item so no host actions show over the page.
        menu.clear();
    }


    @Override
    public View U(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden while this page is shown.
        j().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = inflater.inflate(R.layout.activity_library_screen, container, false);
        m();
        webView = (WebView) view.findViewById(R.id.webview);

        // Fits wide pages to the screen, allows zoom, and allows file and content access and DOM
        // storage.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

            public void onProgressChanged(WebView view, int progress) {
                j().setProgress(progress * 1000);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL with no host returns false, so the WebView handles it itself. Any other
                // URL is loaded in this view, so links never leave the app.
                String host = Uri.parse(url).getHost();
                if (host == null || host.length() == 0) {
                    return false;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {

            }
        });
        if (!url.contains("http") && !url.contains("https")) {
            url = UrlBuilder.p("https://").append(url).toString();
        }
        webView.loadUrl(url);

        return view;
    }


}
