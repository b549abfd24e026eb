package app.chat.handlers;

import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * ClearDrawableRunnable clears the message input and its attached image drawable.
 *
 */
public class ClearDrawableRunnable implements Runnable {

    /*
     * Our reference to our encapsulating component
     */
    public final MessageListPage.SendImageTask holder;

    public ClearDrawableRunnable(MessageListPage.SendImageTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // This is the same reset as MessageSendCallback, except that the loading dialog is left as
        // it is.
        MessageListPage.clearMessageInput(holder.page);
        MessageListPage.messageEditText.setCompoundDrawables(null, null, null, null);
        holder.page.sendImageOnConfirm = false;
    }
}
