/*
 * Handles the chat list's pull-to-refresh gesture. When the device is offline it stops the spinner
 * and shows the no-internet dialog; otherwise it asks the fragment to reload its channels.
 */
package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.util.MediaUtils;

/**
 * Pull to refresh on the chat list: reloads the channels when online.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ChatFragment fragment;

    public RefreshListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        ConnectivityManager connectivityManager = (ConnectivityManager) fragment.hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            // The spinner is switched off before the dialog appears, because this branch starts no
            // reload that could end it.
            fragment.swipeRefreshLayout.setRefreshing(false);
            MediaUtils.showNoInternetDialog(fragment.hostActivity);
        } else {
            fragment.showChannels();
        }
    }
}
