/*
 * Opens the indoor map screen for the current report, but only when indoor map coordinates are
 * present, carrying the report's location, type, UUID and state along.
 */
package app.feed.listeners;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.Feeds.LoadMicelloSingleFeed;

public final class OpenFeedClickListener implements View.OnClickListener {
	
	public final DemoReportDetails target;
	public OpenFeedClickListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails outer = target;
		// A zero in any of the three indoor ids counts as absent; if any is zero the click does
		// nothing, so all three must be non-zero.
		if (outer.indoorMapCommunity != 0 && outer.indoorMapDrawingId != 0 && outer.indoorMapLevelId != 0) {
			Intent intent = new Intent(outer.context, LoadMicelloSingleFeed.class);
			// The extra keys, including their mixed casing, must match what the map screen reads.
			intent.putExtra("mIndoorMapCommunity", outer.indoorMapCommunity);
			intent.putExtra("mIndoorMapdrawingid", outer.indoorMapDrawingId);
			intent.putExtra("mIndoorMaplevelid", outer.indoorMapLevelId);
			intent.putExtra("feed_description", outer.feedDescription);
			intent.putExtra("feed_latitude", outer.feedLatitude);
			intent.putExtra("feed_longitude", outer.feedLongitude);
			intent.putExtra("feed_type", outer.feedType);
			intent.putExtra("feedUUID", outer.feedUuid);
			intent.putExtra("feedState", outer.feedState);
			// With NO_HISTORY the map screen is not kept on the back stack once the user leaves
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			outer.startActivity(intent);
		}
	}
}
