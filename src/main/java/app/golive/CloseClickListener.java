/*
 * Click handler that finishes the SelectChannelsForGoLive activity it holds, closing the channel
 * selection screen.
 */
package app.golive;

import android.view.View;

import com.calvivex.app.GoLive.SelectChannelsForGoLive;

public final class CloseClickListener implements View.OnClickListener {
    public final SelectChannelsForGoLive screen;

    public CloseClickListener(SelectChannelsForGoLive golive) {
        this.screen = golive;
    }

    @Override
    public final void onClick(View v) {
        this.screen.finish();
    }
}
