/*
 * Finishes the activity it was built with when the bound view is clicked, closing that screen.
 */
package app.feed.listeners;

import android.view.View;

import com.calvivex.app.Feeds.LoadMicelloSingleFeed;

public final class CloseScreenClickListener implements View.OnClickListener {
	
	public final LoadMicelloSingleFeed activity;
	public CloseScreenClickListener(LoadMicelloSingleFeed activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		{LoadMicelloSingleFeed p=activity;p.finish();}
	}
}
