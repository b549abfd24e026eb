/*
 * Handles a pull-to-refresh on the fragment's list. With no network it only shows the no-internet
 * dialog. Otherwise it clears the status text and asks the fragment to reload tracked users,
 * passing 1 for admins and 0 for other users, depending on the stored viewing setting.
 */
package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.util.MediaUtils;
import app.service.SessionManager;

public final class ChannelRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final PermissionFragment fragment;


    @Override
    public final void onRefresh() {
        PermissionFragment fragment = this.fragment;
        ConnectivityManager connectivityManager = (ConnectivityManager) fragment.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.showNoInternetDialog(fragment.context);
        } else {
            fragment.isRefreshing = true;
            fragment.statusText.setText("");
            SessionManager.getInstance(fragment.context);
            String viewable = SessionManager.preferences.getString("UserTrackingViewable", null);
            // admins may view "admin" and "all" tracking, other users only "all"
            if (SessionManager.getInstance(fragment.context).isAdmin()) {
                if ("admin".equalsIgnoreCase(viewable) || "all".equalsIgnoreCase(viewable)) {
                    fragment.loadTrackedUsers(1);
                    return;
                }
            } else if ("all".equalsIgnoreCase(viewable)) {
                fragment.loadTrackedUsers(0);
                return;
            }
            // Reached when no load applies. Examples are a non-admin whose setting is "admin", or
            // a missing setting, which stays null and matches neither string.
            fragment.statusText.setVisibility(View.GONE);
        }
    }

    public ChannelRefreshListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }
}
