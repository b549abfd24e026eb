/*
 * Finishes the icon screen it was built with when the bound view is clicked.
 */
package app.feed.listeners;

import android.view.View;

import com.calvivex.app.Feeds.FeedIconScreen;

public final class FeedCloseClickListener implements View.OnClickListener {
	
	public final FeedIconScreen activity;
	public FeedCloseClickListener(FeedIconScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		{FeedIconScreen p=activity;p.finish();}
	}
}
