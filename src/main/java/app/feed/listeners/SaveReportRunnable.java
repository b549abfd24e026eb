/*
 * Runs the report's transfer from its transfer source to its transfer target, printing the stack
 * trace of any IOException instead of passing it on.
 */
package app.feed.listeners;

import app.service.NetworkClient;
import com.calvivex.app.Feeds.DemoReportDetails;

import java.io.IOException;

public final class SaveReportRunnable implements Runnable {
	
	public final DemoReportDetails target;
	public SaveReportRunnable(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void run() {
		DemoReportDetails outer = target;
		try {
			// Keeps the IOException catch valid for a call that throws it undeclared.
			if (false) {
				throw (IOException) null;
			}
			// Both endpoints are read from the target at run time, so they must be set before this
			// runnable runs.
			NetworkClient.transfer(outer.transferSource, outer.transferTarget);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
