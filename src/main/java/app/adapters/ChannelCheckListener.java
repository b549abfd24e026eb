/*
 * Handles a channel's notification switch. It marks on the owning adapter which channel changed,
 * stores the new on/off state in the channel, then passes that state to the adapter's static
 * sender.
 */
package app.adapters;

import android.widget.CompoundButton;

import app.model.ChannelItem;

public class ChannelCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ChannelNotificationAdapter owner;
    public final ChannelItem channel;

    public ChannelCheckListener(ChannelNotificationAdapter owner, ChannelItem channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean selected) {

        // This is set before the send call, so the owner already holds this channel's id when that
        // call runs.
        owner.channelUuid = channel.channelId;
        channel.enabled = selected;
        ChannelNotificationAdapter.sendNotificationStatus(owner, selected);
    }
}
