/*
 * Shows, pinch-zoomable in a GestureImageView, the cached bitmap whose key arrives in the "sid"
 * extra, with the camera layout hidden and the back button closing the screen through
 * ImageCloseListener.
 */
package com.calvivex.app.CustomViews;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.polites.android.GestureImageView;
import com.calvivex.app.R;

import app.chat.message.ImageCache;
import app.gesture.ImageCloseListener;

public class LoadImageWithPinZoom extends Activity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_icon_screen);
        // Callers must supply the "sid" extra: with no extras getExtras() is null and this line
        // throws.
        String imgCacheId = getIntent().getExtras().getString("sid");
        GestureImageView layout = findViewById(R.id.feedImage);
        FrameLayout cameraLayout = findViewById(R.id.camera_view_layout);
        ImageView backButton = findViewById(R.id.action_bar_back);
        cameraLayout.setVisibility(View.GONE);
        layout.setImageBitmap(ImageCache.getCachedBitmap(imgCacheId));
        backButton.setOnClickListener(new ImageCloseListener(this));
    }
}
