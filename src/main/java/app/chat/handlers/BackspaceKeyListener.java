package app.chat.handlers;

import android.view.KeyEvent;
import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * The BackspaceKeyListener clears the pending image and the message input when backspace is
 * pressed while an image is waiting to be sent.
 *
 */

public class BackspaceKeyListener implements View.OnKeyListener {
    public final MessageListPage page;

    public BackspaceKeyListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // This listener is called for both key down and key up, so the reset runs twice per
        // backspace press.
        if(keyCode == KeyEvent.KEYCODE_DEL) {
            //this is for backspace
            if(page.sendImageOnConfirm) {
                MessageListPage.clearMessageInput(page);
                MessageListPage.messageEditText.setCompoundDrawables(null, null, null, null);
            }
        }
        // Returning false leaves the event unconsumed, so the text field still handles the
        // backspace itself.
        return false;
    }
}
