/*
 * Shows a grid of channel icons, with section headers mixed in, from which the user picks
 * channels. Entries whose isValid() is false become tappable channel tiles, and the rest become
 * headers. The selection lives in the static selectedChannels list, which the constructor replaces
 * with the caller's list. A tap adds or removes the tile's channel there, then redraws every row
 * so the check marks follow the list.
 */
package app.adapters;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.util.MediaUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import app.model.AlwaysValidValidator;
import app.model.ChannelItem;
import app.model.Validator;
import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

public class DemoChannelAdapter extends ArrayAdapter<Validator> {

    public final LayoutInflater inflater;
    public final ArrayList<Validator> items;
    public final ArrayList<ChannelItem> channels;
    public final Context context;
    /**
     * Because this is static, every instance shares one selection, and the most recent constructor
     * call decides which list object that is.
     */
    public static ArrayList<ChannelItem> selectedChannels = new ArrayList<>();

    public DemoChannelAdapter(Context context, ArrayList<Validator> items, ArrayList<ChannelItem> allChannels, ArrayList<ChannelItem> selectedChannels) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.channels = allChannels;
        // The caller's list object is kept, so selections made here show up directly in that list.
        DemoChannelAdapter.selectedChannels = selectedChannels;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Context cx = context.getApplicationContext();
        Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));

        long maxMem = Runtime.getRuntime().maxMemory();
        long mem = maxMem / 4;
        Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

        java.io.File cacheDir;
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

        if (!item.isValid()) {

            final ChannelItem channel = (ChannelItem) item;
            view = inflater.inflate(R.layout.demo_channel_list_item_raw, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.list_item_entry_title);
            ImageView channelIcon = (ImageView) view.findViewById(R.id.channel_icon);
            final ImageView checkMark = (ImageView) view.findViewById(R.id.check_mark);
            final LinearLayout gridItem = (LinearLayout) view.findViewById(R.id.grid_item);

            // The title is filled in but hidden, so a tile shows only its icon.
            titleTextView.setVisibility(View.INVISIBLE);
            titleTextView.setText(channel.title);

            String auth = MediaUtils.basicAuthHeader(context);
            String iconUrl = channel.iconUrl;

            LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
            headersBuilder.addHeader("Authorization", auth);
            LazyHeaders mediaAuth = headersBuilder.build();

            GlideUrl imageUrlWithAuth = new GlideUrl(iconUrl, mediaAuth);

            Glide.with(context).load(imageUrlWithAuth).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                    .into(channelIcon);

            // An empty selection hides the mark directly. Otherwise each non-matching id hides it
            // until a match shows it and stops the loop.
            if (selectedChannels.size() != 0) {
                for (int i = 0; i < selectedChannels.size(); i++) {
                    ChannelItem cannel = selectedChannels.get(i);

                    if (channel.channelId.equals(cannel.channelId)) {
                        checkMark.setVisibility(View.VISIBLE);
                        break;
                    } else
                        checkMark.setVisibility(View.INVISIBLE);
                }
            } else
                checkMark.setVisibility(View.INVISIBLE);

            gridItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelItem selectedItem = channel;

                    // The mark's visibility stands for the current selected state: a visible mark
                    // means remove, a hidden one means add.
                    if (checkMark.getVisibility() == View.VISIBLE) {
                        int index = 0;
                        for (ChannelItem cannel : selectedChannels) {
                            if (selectedItem.channelId.equals(cannel.channelId)) {
                                // The loop breaks right after the removal, so the for-each never
                                // steps over the changed list; only the first entry with this id
                                // is removed.
                                DemoChannelAdapter.selectedChannels.remove(index);
                                break;
                            }
                            index++;
                        }
                    } else {
                        DemoChannelAdapter.selectedChannels.add(selectedItem);
                    }
                    // Redrawing rebinds every tile, so each check mark is recomputed from the
                    // updated selection.
                    notifyDataSetChanged();
                }
            });

        } else {

            AlwaysValidValidator section = (AlwaysValidValidator) item;
            // Headers reuse the tile layout and put the section value into its
            // list_item_section_text view.
            view = inflater.inflate(R.layout.demo_channel_list_item_raw, null);

            TextView sectionTextView = (TextView) view.findViewById(R.id.list_item_section_text);
            sectionTextView.setText(section.value);
        }

        return view;
    }
}
