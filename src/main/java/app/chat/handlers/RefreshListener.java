package app.chat.handlers;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

/**
 * RefreshListener handles swipe-to-refresh requests on the message list page.
 *
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MessageListPage page;

    /**
     * Initializes a new instance of the RefreshListener.
     * @param page the message list page
     */
    public RefreshListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onRefresh() {
        /*
         * Refresh is pointless if we don't have an Internet connection so do not proceed if
         * we're not connected.
         */
        ConnectivityManager connectivityManager =
                (ConnectivityManager) page.context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connection, only the dialog is shown. The flag and the task are left
        // untouched.
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.showNoInternetDialog(page.context);
        } else {
            // The flag is set before the task starts, so it is already true when the task runs.
            page.refreshRequested = true;
            page.new RefreshTask(null).execute();
        }
    }
}
