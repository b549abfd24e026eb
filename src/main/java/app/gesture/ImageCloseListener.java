/*
 * Click handler that finishes the LoadImageWithPinZoom screen it was given; the clicked view
 * passed to onClick is ignored.
 */
package app.gesture;

import android.view.View;

import com.calvivex.app.CustomViews.LoadImageWithPinZoom;

public final class ImageCloseListener implements View.OnClickListener {

    public final LoadImageWithPinZoom view;

    public ImageCloseListener(LoadImageWithPinZoom view) {
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        this.view.finish();
    }
}
