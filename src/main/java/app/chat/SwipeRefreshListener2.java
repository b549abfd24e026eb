/*
 * Pull-to-refresh handler that reloads the active-users list when online and shows the no-internet
 * dialog otherwise.
 */
package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.util.MediaUtils;

public final class SwipeRefreshListener2 implements SwipeRefreshLayout.OnRefreshListener
{
    public final GoLiveFragment host;
    
    public SwipeRefreshListener2(final GoLiveFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onRefresh() {
        final GoLiveFragment host = this.host;
        if (!MediaUtils.isNetworkConnected((ConnectivityManager)host.activity.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            MediaUtils.showNoInternetDialog(host.activity);
        }
        else {
            // A new task instance is created for each refresh, because an AsyncTask can execute
            // only once.
            host.new FetchActiveUsersTask().execute(new String[0]);
        }
    }
}
