/*
 * Click handler that finishes the ChannelsScreen given at construction, whichever view was
 * clicked.
 */
package app.channels;

import android.view.View;

import com.calvivex.app.Channels.ChannelsScreen;

public final class CloseClickListener implements View.OnClickListener {

    public final ChannelsScreen screen;

    public CloseClickListener(ChannelsScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        screen.finish();
    }
}
