/*
 * Click handler for a channel title that shows the channel's title in a long toast, using the
 * owning adapter's context.
 */
package app.adapters;

import android.view.View;
import android.widget.Toast;

import app.model.ChannelItem;

public class ChannelNameClickListener implements View.OnClickListener {
    public final ChannelAdapter owner;
    public final ChannelItem channel;

    public ChannelNameClickListener(ChannelAdapter owner, ChannelItem channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(owner.context, channel.title, Toast.LENGTH_LONG).show();
    }
}
