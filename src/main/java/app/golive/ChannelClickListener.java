/*
 * Selection handler for the go-live channel list: each tap on a child row copies or drops that
 * channel in the screen's listAll and then refreshes the adapter.
 */
package app.golive;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.calvivex.app.GoLive.SelectChannelsForGoLive;
import com.calvivex.app.R;

import app.model.ChannelItem;

import java.util.Iterator;

/**
 * Toggles a channel in listAll (the selected channels) when its row is tapped. The row's check mark visibility
 * decides whether the channel is added or removed.
 */
public final class ChannelClickListener implements ExpandableListView.OnChildClickListener {
    public final SelectChannelsForGoLive screen;

    public ChannelClickListener(SelectChannelsForGoLive golive) {
        this.screen = golive;
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SelectChannelsForGoLive golive = this.screen;
        // Taps that arrive before child data is loaded are ignored.
        if (golive.listDataChild == null) {
            return false;
        }
        // The row's item is found by group header first, then by child index within that group's
        // list.
        ChannelItem product = golive.listDataChild.get(golive.listDataHeader.get(groupPosition)).get(childPosition);
        // A visible mark means the channel is already selected.
        if (((ImageView) v.findViewById(R.id.check_mark)).getVisibility() != View.VISIBLE) {
            // A new ChannelItem copy is stored, so the removal branch matches by channelId rather
            // than by object identity.
            this.screen.listAll.add(new ChannelItem(product.title, product.summary, product.iconUrl,
                    product.channelId, product.owner, product.tips, product.isPrivate, product.isSecret,
                    product.selected, product.enabled));
        } else {
            int i = 0;
            Iterator<ChannelItem> iterator = this.screen.listAll.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ChannelItem p = iterator.next();
                // Only the first entry with the same channelId is removed. i tracks its index, and
                // the loop breaks right after remove, so the iterator is not advanced past the
                // change.
                if (product.channelId.equals(p.channelId)) {
                    this.screen.listAll.remove(i);
                    break;
                }
                i++;
            }
        }
        this.screen.adapter.notifyDataSetChanged();
        // Returning false leaves the click unconsumed.
        return false;
    }
}
