/*
 * Builds a sectioned channel list from one list of Validator entries. Entries whose isValid() is
 * false are drawn as channel rows, and the rest as section headers. Each channel row loads its
 * icon through Glide with an Authorization header. It shows a check mark when its id appears in
 * the separate channels list, and its info button opens the detail screen. The channelMember field
 * is shared by every row and is recomputed on each info tap, just before it goes into the intent.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.util.MediaUtils;
import app.model.AlwaysValidValidator;
import app.model.ChannelItem;
import app.model.Validator;
import com.calvivex.app.Channels.ChannelDetailScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

public class ChannelListAdapter2 extends ArrayAdapter<Validator> {

    public final LayoutInflater inflater;
    /**
     * This list mixes ChannelItem rows and AlwaysValidValidator headers, and getView tells them
     * apart only by isValid(). A ChannelItem must report false and a header true, or the cast
     * fails.
     */
    public final ArrayList<Validator> items;
    /**
     * The channels that the check mark and the membership flag are matched against, compared by
     * channelId.
     */
    public final ArrayList<ChannelItem> channels;
    public final Context context;
    public boolean channelMember = false;

    public ChannelListAdapter2(Context context, ArrayList<Validator> items, ArrayList<ChannelItem> channels) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.channels = channels;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Context cx = context.getApplicationContext();
        Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
        long maxMem = Runtime.getRuntime().maxMemory();
        long mem = maxMem / 4;
        Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

        java.io.File cacheDir;
        // Uses a TTImages_cache folder on external storage when that storage is mounted, otherwise
        // the app's cache directory, and creates the folder if it is absent.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new java.io.File(Environment.getExternalStorageDirectory(), "TTImages_cache");
        else
            cacheDir = cx.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        Executors.newFixedThreadPool(5);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        final Validator item = items.get(position);

        // A null entry gets no new view; the recycled convertView, which may itself be null, is
        // returned.
        if (item != null) {
            if (!item.isValid()) {

                final ChannelItem channel = (ChannelItem) item;
                view = inflater.inflate(R.layout.channel_list_item_raw, null);
                TextView titleTextView = (TextView) view.findViewById(R.id.list_item_entry_title);
                TextView summaryTextView = (TextView) view.findViewById(R.id.list_item_entry_summary);
                ImageView channelIcon = (ImageView) view.findViewById(R.id.channel_icon);
                ImageView infoButton = (ImageView) view.findViewById(R.id.info_btn);
                ImageView checkMark = (ImageView) view.findViewById(R.id.check_mark);

                if (titleTextView != null) titleTextView.setText(channel.title);
                if (summaryTextView != null) summaryTextView.setText(channel.summary);

                String auth = MediaUtils.basicAuthHeader(context);
                String iconUrl = channel.iconUrl;

                // Glide sends the Authorization header from MediaUtils with the icon request. The
                // same loading image is shown while loading and on failure.
                LazyHeaders mediaAuth = new LazyHeaders.Builder().addHeader("Authorization", auth).build();
                GlideUrl imageUrlWithAuth = new GlideUrl(iconUrl, mediaAuth);
                Glide.with(context).load(imageUrlWithAuth).placeholder(R.drawable.loading_image).error(R.drawable.loading_image)
                        .into(channelIcon);

                // Each non-matching id hides the mark until a match shows it and stops the loop.
                // With an empty channels list the loop never runs, and the mark keeps the layout's
                // default visibility.
                for (int i = 0; i < channels.size(); i++){
                    ChannelItem cannel = channels.get(i);

                    if (channel.channelId.equals(cannel.channelId)) {
                        checkMark.setVisibility(View.VISIBLE);
                        break;
                    } else
                        checkMark.setVisibility(View.INVISIBLE);
                }

                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ChannelDetailScreen.class);
                        intent.putExtra("channel_name", channel.title);
                        intent.putExtra("channel_description", channel.summary);

                        // Membership is checked again at tap time, so the flag reflects the
                        // channels list as it is then, not as it was when the row was drawn.
                        for (int i = 0; i < channels.size(); i++){
                            ChannelItem cannel = channels.get(i);

                            if (channel.channelId.equals(cannel.channelId)) {
                                channelMember = true;
                                break;
                            } else
                                channelMember = false;
                        }
                        intent.putExtra("channel_member", channelMember);
                        context.startActivity(intent);
                    }
                });

            } else {

                AlwaysValidValidator section = (AlwaysValidValidator) item;
                view = inflater.inflate(R.layout.channel_list_section_raw, null);

                // Header rows drop click and long-click handling, so taps on a section title do
                // nothing.
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                TextView sectionTextView = (TextView) view.findViewById(R.id.list_item_section_text);
                sectionTextView.setText(section.value);
            }
        } else {
            view = convertView;
        }

        return view;
    }
}
