/*
 * Hides the loading indicator of the screen that owns the incident loading task, posting the work
 * to that screen's UI thread so the runnable can run on any thread.
 */
package app.feed.listeners;

import app.media.util.MediaUtils;
import com.calvivex.app.Feeds.ShowPublicUserIncidents;

public final class RefreshIncidentsRunnable implements Runnable {
	
	public final ShowPublicUserIncidents.LoadIncidentsTask task;
	public RefreshIncidentsRunnable(ShowPublicUserIncidents.LoadIncidentsTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		{ShowPublicUserIncidents.LoadIncidentsTask t=task;t.outer.runOnUiThread(MediaUtils::dismissLoading);}
	}
}
