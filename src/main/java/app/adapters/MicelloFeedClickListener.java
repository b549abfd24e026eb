/*
 * Opens a single-feed screen for one feed item, passing its three indoor map numbers and its text
 * fields as extras, after storing the item as the adapter's selectedItem.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.LoadMicelloSingleFeed;

public class MicelloFeedClickListener implements View.OnClickListener {
    public final FeedAdapter owner;
    public final int position;

    public MicelloFeedClickListener(FeedAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        owner.selectedItem = owner.items.get(position);
        int a = owner.selectedItem.elevationLevel;
        int b = owner.selectedItem.scanCount;
        int c = owner.selectedItem.attempts;

        // All three numbers must be non-zero; e.g. elevationLevel 3, scanCount 0 and attempts 5
        // start nothing, and the click only updates selectedItem.
        if (a != 0 && b != 0 && c != 0) {
            Intent intent = new Intent(owner.context, LoadMicelloSingleFeed.class);
            intent.putExtra("mIndoorMapCommunity", a);
            intent.putExtra("mIndoorMapdrawingid", b);
            intent.putExtra("mIndoorMaplevelid", c);
            intent.putExtra("feed_description", owner.selectedItem.latitude);
            intent.putExtra("feed_latitude", owner.selectedItem.groupName);
            intent.putExtra("feed_longitude", owner.selectedItem.channelName);
            intent.putExtra("feed_type", owner.selectedItem.reportUuid);
            intent.putExtra("feedUUID", owner.selectedItem.reportType);
            intent.putExtra("feedState", owner.selectedItem.severityLevel);
            // With NO_HISTORY the started screen is not kept on the back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            owner.context.startActivity(intent);
        }
    }
}
