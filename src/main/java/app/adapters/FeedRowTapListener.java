/*
 * Row tap listener that, like FeedRowClickListener, passes its stored position to
 * FeedAdapter.openDetails.
 */
package app.adapters;

import android.view.View;

public class FeedRowTapListener implements View.OnClickListener {
    public final FeedAdapter owner;
    public final int position;

    public FeedRowTapListener(FeedAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FeedAdapter.openDetails(owner, position);
    }
}
