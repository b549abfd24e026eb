/*
 * Shows one incident's media full screen, either a photo or a video. Both requests go to the API
 * base plus /incident/<feed_icon> and carry the Authorization header from MediaUtils. For
 * feed_type "photo", Glide loads the JPEG into the zoomable image and the video container is
 * hidden. Any other type hides the image and streams the video into the VideoView, behind a
 * loading dialog.
 */
package com.calvivex.app.Feeds;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.R;
import com.polites.android.GestureImageView;

import java.util.Collections;

import app.feed.listeners.FeedCloseClickListener;
import app.feed.listeners.FeedVideoPreparedListener;
import app.media.util.MediaUtils;

/**
 * A report's (or a note's) photo at full size, pinch to zoom, or its video, played; extras
 * feed_type ("photo"/"video") and feed_icon (the report or note uuid).
 */
public class FeedIconScreen extends Activity {
    public VideoView videoView;
    public FrameLayout videoContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_icon_screen);
        String type = getIntent().getStringExtra("feed_type");
        String uuid = getIntent().getStringExtra("feed_icon");
        GestureImageView image = findViewById(R.id.feedImage);
        videoContainer = findViewById(R.id.camera_view_layout);
        videoView = findViewById(R.id.feed_video);
        findViewById(R.id.action_bar_back).setOnClickListener(new FeedCloseClickListener(this));
        String auth = MediaUtils.basicAuthHeader(this);
        // Both branches append to this base. A uuid "abc" gives <base>/incident/abc/jpeg/ for a
        // photo and <base>/incident/abc/video for a video. A missing feed_icon puts the text
        // "null" into the path.
        String media = MediaUtils.getApiBaseUrl(this) + "/incident/" + uuid;
        // Matches "photo" in any case, such as "Photo". A null, "video" or any other value falls
        // through to the video branch.
        if ("photo".equalsIgnoreCase(type)) {
            videoContainer.setVisibility(View.GONE);
            // The placeholder and error drawables are the same, so a failed load keeps showing the
            // loading image.
            Glide.with(this).load(new GlideUrl(media + "/jpeg/", new LazyHeaders.Builder().addHeader("Authorization", auth).build()))
                    .placeholder(R.drawable.loading_image).error(R.drawable.loading_image).into(image);
        } else {
            image.setVisibility(View.GONE);
            // The loading dialog is up before the URI is set; the error listener below takes it
            // down if playback fails.
            MediaUtils.showLoadingDialog(this);
            videoView.setOnPreparedListener(new FeedVideoPreparedListener(this));
            videoView.setOnErrorListener((player, what, extra) -> {
                MediaUtils.dismissLoading();
                // Returning false leaves the error unhandled, so VideoView goes on with its own
                // error handling after the dialog is dismissed.
                return false;
            });
            // This overload sends the header map with the streaming request, so the video is
            // fetched with the same credentials as the photo.
            videoView.setVideoURI(Uri.parse(media + "/video"), Collections.singletonMap("Authorization", auth));
        }
    }
}
