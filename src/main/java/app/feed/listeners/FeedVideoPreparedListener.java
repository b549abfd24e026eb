package app.feed.listeners;

import android.media.MediaPlayer;

import app.gesture.ZoomTouchListener;
import app.media.util.MediaUtils;
import com.calvivex.app.Feeds.FeedIconScreen;

/**
 * Starts video playback once the player reports it is prepared, after hiding the loading
 * indicator, and only then makes the video container zoomable.
 */
public final class FeedVideoPreparedListener implements MediaPlayer.OnPreparedListener {
	
	public final FeedIconScreen activity;
	public FeedVideoPreparedListener(FeedIconScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		{FeedIconScreen act=activity;
		act.runOnUiThread(MediaUtils::dismissLoading);
		activity.videoView.start();
		(activity.videoContainer).setOnTouchListener(new ZoomTouchListener(activity.videoContainer, activity.videoView, 0));
	}
	}
}
