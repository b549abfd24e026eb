/*
 * Handles a click that needs storage access: it marks the request, then starts the storage action
 * at once or asks for read and write storage permission.
 */
package app.feed.listeners;

import android.Manifest;
import android.view.View;

import com.calvivex.app.Feeds.DemoReportDetails;

public final class RequestStoragePermissionListener implements View.OnClickListener {
	
	public final DemoReportDetails target;
	public RequestStoragePermissionListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails outer = target;
		// The flag is set before either branch, so it is already true when the permission result
		// arrives later.
		outer.storageActionRequested = true;
		if (outer.hasStoragePermission()) {
			outer.startStorageAction();
		} else {
			// Request code 103 identifies this request when the permission result comes back.
			outer.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 103);
		}
	}
}
