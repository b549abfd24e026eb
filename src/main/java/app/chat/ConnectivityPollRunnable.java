/*
 * Polls the network every five seconds for the host fragment. Each tick either shows a no-internet
 * toast or starts a status fetch task.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.calvivex.app.R;

import java.util.Objects;

import app.media.util.MediaUtils;

public class ConnectivityPollRunnable implements Runnable
{
    public final QrStatusFragment host;
    
    public ConnectivityPollRunnable(final QrStatusFragment host) {
        this.host = host;
    }
    
    @Override
    public void run() {
        final Activity activity = this.host.getActivity();
        Objects.requireNonNull(activity);
        final ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.host.getActivity();
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            Toast.makeText(this.host.getActivity(), this.host.getActivity().getResources().getString(R.string.no_internet_access), Toast.LENGTH_SHORT).show();
        }
        else {
            this.host.new StatusFetchTask().execute(new String[0]);
        }
        // Poll again in five seconds
        QrStatusFragment.uiHandler.postDelayed(this, 5000L);
    }
}
