/*
 * Removes the named member from the current channel when the bound view is clicked and reports the
 * outcome in a toast. memberName is passed as the identity to removeByIdentity.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * RemoveMemberClickListener dismisses the dialog, and removes the member with member name.
 *
 */
public class RemoveMemberClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final String memberName;
    public final MessageListPage page;

    public RemoveMemberClickListener(MessageListPage page, Dialog dialog, String memberName) {
        this.page = page;
        this.dialog = dialog;
        this.memberName = memberName;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the request is sent, so the dismiss calls in the callbacks act
        // on a dialog that is already dismissed.
        dialog.dismiss();
        MessageListPage.currentChannel.getMembers().removeByIdentity(memberName, new StatusListener() {

                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        // Success shows a short toast naming the removed member.
                        Toast.makeText(page.context,memberName+" removed successfully from this channel", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        dialog.dismiss();
                        // Failure shows the error's own message for the long duration.
                        Toast.makeText(page.context,errorInfo.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }
}
