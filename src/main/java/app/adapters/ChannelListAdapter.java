/*
 * Displays a searchable list of plain strings using the channel row layout. The list passed to the
 * constructor is the displayed list; filter empties and refills it from all, a copy made once at
 * construction. Each row shows the string as an 18sp title with the launcher icon, and the info
 * and check views are hidden.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {

    /**
     * Same object as the constructor's argument, so filtering also changes the caller's list.
     */
    public List<String> displayed;
    /**
     * Never updated after construction, so entries added to the source list later are dropped by
     * the next filter.
     */
    public ArrayList<String> all;

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView,infoView,checkView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.list_item_entry_title);
            iconView = itemView.findViewById(R.id.channel_icon);
            checkView = itemView.findViewById(R.id.check_mark);
            infoView = itemView.findViewById(R.id.info_btn);
            CardView cv = itemView.findViewById(R.id.card_view);
        }
    }


    /**
     * The raw List is copied into an ArrayList<String>, so it is expected to hold only strings.
     */
    public ChannelListAdapter(Context context, List items){
        this.displayed = items;
        all = new ArrayList<String>();
        all.addAll(items);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_list_item_raw, parent, false);
        return new ChannelViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.titleView.setText(displayed.get(position));
        holder.titleView.setTextSize(18);
        holder.titleView.setPadding(5,20, 5, 20);
        holder.infoView.setVisibility(View.GONE);
        holder.checkView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setBackgroundResource(R.mipmap.ic_launcher);
        // The check view gets its unchecked background even though this bind hides it.
        holder.checkView.setBackgroundResource(R.drawable.checkbox_unchecked_white);
    }

    @Override
    public int getItemCount() {
        return displayed.size();
    }

    // Shows only the entries that contain the given text
    public void filter(String charText) {
        // Lowercasing both sides with the default locale makes the match ignore case: "news" keeps
        // "World News", and an empty query restores every entry.
        charText = charText.toLowerCase(Locale.getDefault());
        displayed.clear();
        if (charText.length() == 0) {
            displayed.addAll(all);
        }
        else
        {
            for (String wp : all)
            {
                if (wp.toLowerCase(Locale.getDefault()).contains(charText))
                {
                    displayed.add(wp);
                }
            }
        }
        // Rebinds every row after the displayed list changed.
        notifyDataSetChanged();
    }
}
