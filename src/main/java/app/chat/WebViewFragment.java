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

import androidx.fragment.app.Fragment;

import com.calvivex.app.R;

import app.util.UrlBuilder;

public class WebViewFragment extends Fragment {

    /**
     * Static and read in onCreateView. A null value throws there, and a prefixed value is written
     * back and stays for later instances.
     */
    public static String url;
    /**
     * Static, so it points at the WebView of whichever instance created its view last. onPause and
     * onResume act on that one.
     */
    public static WebView webView;
    /**
     * This instance's own WebView, used only by onDestroy.
     */
    private WebView ownWebView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the WebView this instance built. If no view was ever created, this
        // throws NullPointerException.
        ownWebView.removeAllViews();
        ownWebView.destroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared WebView along with the fragment; onResume resumes it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // This is called after onCreateView returned the view, so requireView() has a window token
        // to hide the keyboard from.
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called. Clearing the menu there hides the
        // activity's items while this fragment is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden while the page is shown, together with the explicit hide
        // in onViewCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = inflater.inflate(R.layout.activity_library_screen, container, false);
        getContext();
        webView = (WebView) view.findViewById(R.id.webview);
        ownWebView = webView;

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
        // 8 * 1024 * 1024 = 8388608 bytes of application cache.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

            public void onProgressChanged(WebView view, int progress) {
                getActivity().setProgress(progress * 1000);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // A link with a host is loaded into this same view and reported as handled. A link
            // with a null or empty host returns false, and the WebView handles it itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
            url = UrlBuilder.newBuilder("https://").append(url).toString();
        }
        webView.loadUrl(url);

        return view;
    }


}
