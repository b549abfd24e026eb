/*
 * Shows the channel's title in a long toast when the info view is tapped, using the owning
 * adapter's context.
 */
package app.adapters;

import android.view.View;
import android.widget.Toast;

import app.model.ChannelItem;

public class ChannelInfoClickListener implements View.OnClickListener {

    public final ChannelNotificationAdapter owner;
    public final ChannelItem channel;

    public ChannelInfoClickListener(ChannelNotificationAdapter owner, ChannelItem channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(owner.context, channel.title, Toast.LENGTH_LONG).show();
    }
}
