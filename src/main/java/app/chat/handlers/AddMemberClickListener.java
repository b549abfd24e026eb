/*
 * Handles the confirm click of an add-member dialog. It closes the dialog, then asks the static
 * current channel to add the identity held in the page's placeholderText. The outcome is reported
 * in a toast, and no list is refreshed here.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

public class AddMemberClickListener implements View.OnClickListener {
    public final MessageListPage page;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the add request is sent, so it is gone however the
        // request ends.
        this.dialog.dismiss();
        // The identity is read from page.placeholderText at click time. The channel is the static
        // MessageListPage.currentChannel, not page.activeChannel.
        MessageListPage.currentChannel.getMembers().addByIdentity(this.page.placeholderText, new StatusListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(page.context, page.placeholderText + " added successfully to this channel", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                // Failure shows the error's own message in a long toast, while success uses a
                // short fixed-text toast.
                Toast.makeText(page.context, errorInfo.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public AddMemberClickListener(MessageListPage page, Dialog dialog) {
        this.page = page;
        this.dialog = dialog;
    }
}
