package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calvivex.app.EGS.PlayerActivity;
import com.calvivex.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.ParamStore;
import app.media.StreamUrlResolver;
import app.media.util.MediaUtils;

/**
 * Runs after a live-stream task has finished. It reads the stream location from the task's JSON
 * and resolves it to a stream address. It then rebuilds that address as a websocket URL carrying
 * the token and opens the player activity. When there is no JSON or no token, a failure toast is
 * shown and no player opens.
 */
public final class PlayerUrlRunnable implements Runnable
{
    public final LocationMapFragment.LiveStreamTask holder;
    
    public PlayerUrlRunnable(final LocationMapFragment.LiveStreamTask holder) {
        this.holder = holder;
    }
    
    @Override
    public final void run() {
        final LocationMapFragment.LiveStreamTask holder = this.holder;
        Objects.requireNonNull(holder);
        MediaUtils.dismissLoading();
        if (holder.json != null) {
            try {
                // If parsing fails, holder.location keeps whatever value it had before. A null or
                // empty value then returns without a toast.
                holder.location = new JSONObject(holder.json).getString("location");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            final ParamStore instance = ParamStore.INSTANCE;
            // The player parameters are set before the location check, so they change even when no
            // player opens.
            instance.params.put("offset", Integer.valueOf(0));
            instance.params.put("buffering", Integer.valueOf(1000));
            final String location = holder.location;
            if (location == null || location.isEmpty()) {
                return;
            }
            String streamUrl = StreamUrlResolver.resolveStreamUrl(holder.location);
            final Uri parse = Uri.parse(streamUrl);
            // The authority and path come from the address before URL decoding, while the token
            // comes from the decoded string.
            final String authority = parse.getAuthority();
            final String path = parse.getPath();
            try {
                streamUrl = URLDecoder.decode(streamUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            // Rebuild the stream address as a websocket URL carrying the token; without one a
            // failure toast is shown and no player opens.
            final String[] tokenParts = streamUrl.split("token=");
            if (tokenParts.length < 2) {
                Toast.makeText(holder.fragment.getActivity(), holder.fragment.requireContext().getString(R.string.connection_status_unknown_fail), Toast.LENGTH_LONG).show();
                return;
            }
            final String playerUrl = "wss://" + authority + path + "?token=" + tokenParts[1];
            final Intent intent = new Intent(holder.fragment.getActivity(), PlayerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(playerUrl));
            holder.fragment.context.startActivity(intent);
        }
        else {
            // This runs only when the task returned no JSON.
            Toast.makeText(holder.fragment.getActivity(), holder.fragment.requireContext().getString(R.string.connection_status_unknown_fail), Toast.LENGTH_LONG).show();
        }
    }
}
