/*
 * Confirm button handler for a dialog: it cancels the dialog, posts MediaUtils.dismissLoading to
 * the screen's UI thread, then starts the screen's inner ConfirmTask with an empty argument array.
 */
package app.channels;

import android.content.DialogInterface;

import app.media.util.MediaUtils;

import com.calvivex.app.Channels.ChannelsScreen;

public class ConfirmClickListener implements DialogInterface.OnClickListener{
    public final ChannelsScreen screen;

    public ConfirmClickListener(ChannelsScreen channelsScreen) {
        this.screen = channelsScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        screen.runOnUiThread(MediaUtils::dismissLoading);
        screen.new ConfirmTask(null).execute(new String[0]);
    }
}
