package app.golive;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.calvivex.app.GoLive.SelectChannelsForGoLive;
import com.calvivex.app.R;

import app.model.ChannelItem;

import java.util.Iterator;

/**
 * Toggles a channel in selectedChannels when its row is tapped. The row's check mark visibility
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
        // When no groups are loaded, the tap is ignored and nothing changes.
        if (golive.channelsByGroup == null) {
            return false;
        }
        ChannelItem product = golive.channelsByGroup.get(golive.groupNames.get(groupPosition)).get(childPosition);
        // 0 is View.VISIBLE, so a visible mark means the channel is already selected.
        if (((ImageView) v.findViewById(R.id.check_mark)).getVisibility() != 0) {
            // Adds a field-by-field copy, even if a channel with the same uuid is already in the
            // list.
            this.screen.selectedChannels.add(new ChannelItem(product.name, product.description, product.owner,
                    product.uuid, product.imageUrl, product.privacy, product.role, product.createdAt,
                    product.memberCount, product.status));
        } else {
            int i = 0;
            Iterator<ChannelItem> iterator = this.screen.selectedChannels.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ChannelItem p = iterator.next();
                if (product.uuid.equals(p.uuid)) {
                    // Only the first uuid match is removed. The loop breaks at once, so the
                    // iterator is not advanced after the list changes.
                    this.screen.selectedChannels.remove(i);
                    break;
                }
                i++;
            }
        }
        this.screen.channelAdapter.notifyDataSetChanged();
        // Returning false leaves the click unconsumed.
        return false;
    }
}
