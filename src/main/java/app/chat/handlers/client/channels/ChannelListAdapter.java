/*
 * Builds the chat list rows: each row shows a channel's friendly name with the launcher icon, and
 * the check and info icons hidden. The adapter keeps two copies of the list it was given: all
 * stays whole, while channels is rebuilt from it by each filter call and is what the rows show.
 */
package app.chat.handlers.client.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.twilio.chat.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chat list's rows: one channel each, by friendly name. channels is what is shown, a copy of the
 * caller's list that filter narrows; the caller's list itself is never changed.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {
    /**
     * The visible rows. getItemCount and onBindViewHolder read this list, and filter clears and
     * refills it.
     */
    public List<Channel> channels;
    /**
     * The unfiltered copy that every filter pass starts from. It is never changed after
     * construction.
     */
    public ArrayList<Channel> all;

    public ChannelListAdapter(Context context, List<Channel> channels) {
        // Two separate copies are made so that clearing channels in filter never empties all.
        this.channels = new ArrayList<>(channels);
        this.all = new ArrayList<>(channels);
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView, checkView, infoView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.list_item_entry_title);
            iconView = itemView.findViewById(R.id.channel_icon);
            checkView = itemView.findViewById(R.id.check_mark);
            infoView = itemView.findViewById(R.id.info_btn);
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item_raw, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.titleView.setText(channels.get(position).getFriendlyName());
        // Every row gets the same icon, and the check and info views are hidden for all channels.
        holder.iconView.setBackgroundResource(R.mipmap.ic_launcher);
        holder.checkView.setVisibility(View.GONE);
        holder.infoView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /** Keeps the channels whose name contains the lower-cased text; empty text shows all. */
    public void filter(String text) {
        channels.clear();
        for (Channel channel : all) {
            // The name is lower-cased with the default locale, but text is compared as given, so
            // callers must pass lower-case text: "gen" matches "General" but "Gen" matches
            // nothing. Empty text matches every channel.
            if (channel.getFriendlyName().toLowerCase(Locale.getDefault()).contains(text)) {
                channels.add(channel);
            }
        }
        // Redraws the whole list, because rows may have been removed or restored anywhere.
        notifyDataSetChanged();
    }
}
