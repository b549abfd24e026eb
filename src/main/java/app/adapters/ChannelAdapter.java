/*
 * Shows a horizontal list of channels. Each row has the title, a cover image fetched with a
 * basic-auth header, and a check mark for channels in the shared selection. Selection lives in the
 * static selectedChannels list. Binding only reads it; ChannelToggleListener on the cover image
 * adds or removes entries and rebinds every row, and ChannelNameClickListener on the title shows
 * the title in a toast. Rows are bound from channels, while the toggle listener resolves its row
 * through filteredChannels, a copy of channels taken in the constructor.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.util.MediaUtils;
import app.model.ChannelItem;
import app.util.UrlBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<ChannelItem> channels;
    /**
     * Static, so one selection is shared by every instance and by ChannelToggleListener. Each
     * constructor call replaces it with the list passed in, for all adapters at once.
     */
    public static ArrayList<ChannelItem> selectedChannels = new ArrayList<>();
    public Context context;
    public ArrayList<ChannelItem> filteredChannels;

    public ChannelAdapter(Context context, List<ChannelItem> channels, ArrayList<ChannelItem> selectedChannels) {
        super();
        this.channels = channels;
        this.context = context;
        filteredChannels = new ArrayList<>();
        this.filteredChannels.addAll(channels);
        this.selectedChannels = selectedChannels;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView coverImage, checkMark, closeButton;

        public ChannelViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.titleTextView);
            coverImage = view.findViewById(R.id.coverImageView);
            checkMark = view.findViewById(R.id.check_mark);
            closeButton = view.findViewById(R.id.close_btn);


        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        ChannelViewHolder holder = (ChannelViewHolder) holder1;
        ChannelItem channel = channels.get(position);

        holder.titleText.setText(channel.title);
        // The close button is hidden here; GroupMemberAdapter reuses this row layout and shows it.
        holder.closeButton.setVisibility(View.INVISIBLE);
        // Fill cover photo.

        String imageUrl = channel.iconUrl;

        String authToken = MediaUtils.basicAuthHeader(context);

        LazyHeaders glideHeader = new LazyHeaders.Builder()
                .addHeader("Authorization", authToken)
                .build();
        GlideUrl url = new GlideUrl(imageUrl, glideHeader);

        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.loading_image)
                .error(R.drawable.loading_image)
                .into(holder.coverImage);

        // The check mark ends visible only if some selected channel has the same channelId: each
        // mismatch hides it, and a match shows it and stops the loop. For selection [A, B] and row
        // B, step 0 hides it and step 1 shows it.
        if (this.selectedChannels.size() != 0){
            for (int i = 0; i < this.selectedChannels.size(); i++) {
                ChannelItem channel1 = this.selectedChannels.get(i);
                if (channel.channelId.equals(channel1.channelId)) {
                    holder.checkMark.setVisibility(View.VISIBLE);
                    break;
                } else {
                    holder.checkMark.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            holder.checkMark.setVisibility(View.INVISIBLE);
        }

        holder.titleText.setOnClickListener(new ChannelNameClickListener(this, channel));
        holder.coverImage.setOnClickListener(new ChannelToggleListener(this, position, holder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = UrlBuilder.inflate(parent, R.layout.horizantal_channel_row, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

}
