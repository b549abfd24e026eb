/*
 * Opens FeedIconScreen for the feed item at a fixed position, first storing that item as the
 * adapter's selectedItem, and passes its reportUuid as feed_type and its reportType as feed_icon.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.FeedIconScreen;

public class FeedIconClickListener implements View.OnClickListener {
    public final FeedAdapter owner;
    public final int position;

    public FeedIconClickListener(FeedAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        owner.selectedItem = owner.items.get(position);

        Intent intent = new Intent(owner.context, FeedIconScreen.class);
        intent.putExtra("feed_type", owner.selectedItem.reportUuid);
        intent.putExtra("feed_icon", owner.selectedItem.reportType);
        owner.context.startActivity(intent);
    }
}
