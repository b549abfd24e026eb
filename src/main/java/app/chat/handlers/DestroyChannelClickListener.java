package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.twilio.chat.Channel;
import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * DestroyChannelClickListener dismisses the dialog and starts the destructive process of
 * deleting the current channel.
 *
 */
public class DestroyChannelClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MessageListPage page;

    public DestroyChannelClickListener(MessageListPage page, Dialog dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The confirmation closes before the destroy call, and the outcome goes to an
        // ActivityFinishListener for this page.
        dialog.dismiss();
        // activeChannel is read at click time, not when the listener was built.
        Channel channel = page.activeChannel;
        channel.destroy(new ActivityFinishListener(page));
    }
}
