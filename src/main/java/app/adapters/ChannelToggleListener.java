/*
 * Toggles a channel in ChannelAdapter's static selection when its cover image is clicked, deciding
 * by the row's current check mark. It then asks the adapter to rebind every row so the check marks
 * match the list.
 */
package app.adapters;

import android.view.View;

import app.model.ChannelItem;

public class ChannelToggleListener implements View.OnClickListener {
    public final ChannelAdapter owner;
    public final int position;
    public final ChannelAdapter.ChannelViewHolder holder;

    public ChannelToggleListener(ChannelAdapter owner, int position, ChannelAdapter.ChannelViewHolder holder) {
        this.owner = owner;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        ChannelItem channel = owner.filteredChannels.get(position);

        // A visible mark means selected, so the first entry with the same channelId is removed;
        // otherwise the channel is appended.
        if (holder.checkMark.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ChannelAdapter.selectedChannels.size(); i++) {
                ChannelItem channel1 = ChannelAdapter.selectedChannels.get(i);
                if (channel.channelId.equals(channel1.channelId)) {
                    ChannelAdapter.selectedChannels.remove(i);
                    break;
                }
            }

        } else {

            ChannelAdapter.selectedChannels.add(channel);

        }

        owner.notifyDataSetChanged();
    }
}
