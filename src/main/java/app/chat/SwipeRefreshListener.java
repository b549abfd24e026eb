/*
 * Pull-to-refresh handler for MapHostFragment. With no network it shows the no-internet dialog and
 * leaves the list alone. Otherwise it clears the cached response and the incident list, updates
 * the adapter, then calls loadFeed.
 */
package app.chat;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.util.MediaUtils;

public final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MapHostFragment fragment;

    public SwipeRefreshListener(MapHostFragment fragment){
        this.fragment = fragment;
    }



    @Override
    public final void onRefresh() {
        MapHostFragment mapHostFragment = fragment;
        // The connectivity check uses the fragment's own ConnectivityManager.
        if (!MediaUtils.isNetworkConnected(mapHostFragment.connectivityManager)) {
            MediaUtils.showNoInternetDialog(fragment.context);
        } else {

            // The cached response and the list are both reset before loadFeed runs.
            mapHostFragment.lastResponse = null;
            if (!mapHostFragment.incidents.isEmpty()) {
                mapHostFragment.incidents.clear();
            }
            // The adapter is told about the cleared list before new data arrives, so it never
            // points at removed rows.
            mapHostFragment.adapter.notifyDataSetChanged();
            mapHostFragment.loadFeed();
        }
    }
}
