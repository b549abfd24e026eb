/*
 * Plays the source at the stored position of a CameraListAdapter. When the network is up, it
 * cleans the url, sets the shared player options and opens PlayerActivity with ACTION_VIEW and the
 * url as data; offline, the tap does nothing.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.calvivex.app.EGS.PlayerActivity;

import app.media.ParamStore;
import app.media.util.MediaUtils;

public class SourceClickListener implements View.OnClickListener{

    public final int position;
    public final CameraListAdapter adapter;

    public SourceClickListener (CameraListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ConnectivityManager conMgr = (ConnectivityManager) adapter.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Context context = adapter.context;
        if(MediaUtils.isNetworkConnected(conMgr)) {

            String url = adapter.urls.get(position).replaceAll("(\\r|\\n)", "");
            // Same offset and buffering values that StreamUrlTask writes before it starts the
            // player.
            ParamStore.INSTANCE.params.put("offset", 0);
            ParamStore.INSTANCE.params.put("buffering", 1000);
            Intent intent = new Intent(adapter.context, PlayerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            adapter.context.startActivity(intent);
        }
    }
}
