package app.feed.listeners;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.HomePage.MainActivity;

/**
 * Returns to the main screen and asks it to show the map at the report's latitude and longitude.
 */
public final class OpenMapClickListener implements View.OnClickListener {

	public final DemoReportDetails target;

	public OpenMapClickListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails outer = target;
		Intent intent = new Intent(outer.context, MainActivity.class);
		intent.putExtra("GoTo", "Map");
		intent.putExtra("feed_latitude", outer.feedLatitude);
		intent.putExtra("feed_longitude", outer.feedLongitude);
		// NEW_TASK together with CLEAR_TASK removes the existing task's activities, so the main
		// screen starts as the root of a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		outer.startActivity(intent);
	}
}
