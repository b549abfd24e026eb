/*
 * Click handler that finishes the SampleWebview screen it was given; the clicked view passed to
 * onClick is ignored.
 */
package app.gesture;

import android.view.View;

import com.calvivex.app.CustomViews.SampleWebview;

public final class WebviewCloseListener implements View.OnClickListener {

    public final SampleWebview view;

    public WebviewCloseListener(SampleWebview view) {
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        this.view.finish();
    }
}
