/*
 * Dialog button handler that dismisses the loading indicator and, if the device is online, opens
 * the player activity on MainActivity.STREAM_URL.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.calvivex.app.EGS.PlayerActivity;
import com.calvivex.app.HomePage.MainActivity;

import java.util.Objects;

import app.media.util.MediaUtils;

public final class PlayerLaunchClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    
    public PlayerLaunchClickListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        // The indicator is dismissed before the network check, so it closes even when no player
        // opens.
        MediaUtils.dismissLoading();
        // When offline, nothing is shown and the tap simply closes the flow.
        if (MediaUtils.isNetworkConnected((ConnectivityManager)activity.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            final Intent intent = new Intent(activity.context, PlayerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(MainActivity.STREAM_URL));
            activity.context.startActivity(intent);
        }
    }
}
