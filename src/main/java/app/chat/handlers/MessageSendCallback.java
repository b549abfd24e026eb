package app.chat.handlers;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Message;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

/**
 * MessageSendCallback resets the message input after a message has been sent or has failed.
 *
 */
public class MessageSendCallback extends CallbackListener<Message> {
    /*
     * Reference to the SendImageTask for this callback
     */
    public final MessageListPage.SendImageTask holder;

    /**
     * Initializes a new instance of the MessageSendCallback for the given SendImageTask.
     * @param holder the SendImageTask
     */
    public MessageSendCallback(MessageListPage.SendImageTask holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess(Message message) {
        // Success and failure reset the page the same way. On an error the typed text and the
        // pending image are cleared too.
        MediaUtils.dismissLoading();
        MessageListPage.clearMessageInput(holder.page);
        MessageListPage.messageEditText.setCompoundDrawables(null, null, null, null);
        // Clearing this flag means a later send no longer treats the input as an image.
        holder.page.sendImageOnConfirm = false;
    }


    @Override
    public void onError(ErrorInfo errorInfo) {
        MediaUtils.dismissLoading();
        MessageListPage.clearMessageInput(holder.page);
        MessageListPage.messageEditText.setCompoundDrawables(null, null, null, null);
        holder.page.sendImageOnConfirm = false;
    }
}
