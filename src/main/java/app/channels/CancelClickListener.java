/*
 * Dialog button handler that cancels the dialog it is attached to; the screen passed to its
 * constructor is not kept.
 */
package app.channels;

import android.content.DialogInterface;

import com.calvivex.app.Channels.ChannelsScreen;

public class CancelClickListener implements DialogInterface.OnClickListener{

    public CancelClickListener(ChannelsScreen incidentPreviewDialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
