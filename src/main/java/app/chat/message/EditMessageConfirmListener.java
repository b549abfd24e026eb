/*
 * Saves an edited chat message. On the dialog's confirm button it checks that the typed text is
 * not blank, finds the matching message in adapter.messages by sid, and asks the channel to
 * replace that message's body. When the update succeeds, the channel's messages object is fetched
 * again and its last 100 messages replace the adapter's list; the view then scrolls to the edited
 * message's old position. That position is counted into the shared adapter.messageIndex field
 * during the search and is read later, inside the asynchronous callback.
 */
package app.chat.message;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.util.UrlBuilder;

import java.util.List;

public class EditMessageConfirmListener implements View.OnClickListener {
    public final MessageListAdapter adapter;
    public final EditText editText;
    public final AlertDialog dialog;
    public final ChatItem message;


    public EditMessageConfirmListener(MessageListAdapter messageListAdapter, EditText editText, AlertDialog dialog, ChatItem chatItem) {
        this.adapter = messageListAdapter;
        this.editText = editText;
        this.dialog = dialog;
        this.message = chatItem;
    }

    @Override
    public void onClick(View view) {
        adapter.messageIndex = 0;
        // Blank or whitespace-only text skips the update and leaves the dialog open, showing a
        // toast instead.
        if (editText.getText().toString().trim().length() > 0) {
            dialog.dismiss();
            for (final Message item : adapter.messages) {
                // Messages are matched by sid, and messageIndex grows by one for each message
                // passed. For the fourth message it is 3 when the update starts.
                if (item.getSid().equals(message.getSid())) {
                    item.updateMessageBody(UrlBuilder.getTrimmedText(editText), new StatusListener() {
                        @Override
                        public void onSuccess() {
                            MessageListPage.channelMessages = MessageListPage.currentChannel.getMessages();
                            if (MessageListPage.channelMessages != null) {
                                final CallbackListener<List<Message>> messagesCallback = new CallbackListener<List<Message>>() {
                                    @Override
                                    public void onSuccess(final List<Message> result) {
                                        Channel channel = MessageListPage.currentChannel;
                                        adapter.setMessages(result);

                                        // The scroll target is whatever messageIndex holds when
                                        // this callback runs, not a copy taken when the edit
                                        // started.
                                        adapter.listView.smoothScrollToPosition(adapter.messageIndex);
                                    }
                                };
                                MessageListPage.channelMessages.getLastMessages(100, messagesCallback);
                            } else {
                                Toast.makeText(adapter.activity, adapter.activity.getResources().
                                        getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Returning here stops the search at the first match and keeps messageIndex at
                    // that position.
                    return;
                }
                adapter.messageIndex++;
            }
            return;
        }
        Toast.makeText(adapter.activity, adapter.activity.getResources().getString(R.string.message_elipses), Toast.LENGTH_SHORT).show();
        return;
    }
}
