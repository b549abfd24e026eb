/*
 * Removes a chat message from the current channel once the user confirms, then reloads the
 * channel's last 100 messages into the adapter and scrolls near the removed message's old
 * position. The message is found in adapter.messages by sid, and its position is counted into
 * adapter.messageIndex during the search. The channel calls back asynchronously, first for the
 * removal and then for the reload, and the reload callback reads messageIndex only when it fires.
 * If the channel returns no messages object, a short error toast is shown instead of a reload.
 */
package app.chat.message;

import android.content.DialogInterface;
import android.widget.Toast;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import java.util.List;

public class DeleteMessageConfirmListener implements DialogInterface.OnClickListener {
    public final MessageListAdapter adapter;
    public final ChatItem message;

    public DeleteMessageConfirmListener(MessageListAdapter adapter, ChatItem chatItem) {
        this.adapter = adapter;
        this.message = chatItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The field is reset so that the loop leaves it equal to the matched message's position;
        // with no match it ends at adapter.messages.size() and nothing is removed.
        adapter.messageIndex = 0;
        dialog.dismiss();
        for (final Message item : adapter.messages) {
            if (item.getSid().equals(message.getSid())) {
                MessageListPage.channelMessages.removeMessage(item, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        MessageListPage.channelMessages = MessageListPage.currentChannel.getMessages();
                        if (MessageListPage.channelMessages != null) {
                            final CallbackListener<List<Message>> messagesCallback = new CallbackListener<List<Message>>() {
                                @Override
                                public void onSuccess(List<Message> messages) {
                                    Channel channel = MessageListPage.currentChannel;
                                    adapter.setMessages(messages);
                                    // The scroll target is chosen from the old position and the
                                    // new list length. Index 0 scrolls to 1. An index equal to the
                                    // new size scrolls one row back: removing index 9 of 10 leaves
                                    // 9 items, so it scrolls to 8. Any other index, for example 5,
                                    // stays 5.
                                    if (adapter.messageIndex == 0) {
                                        adapter.listView.smoothScrollToPosition(adapter.messageIndex + 1);
                                    } else if (adapter.messageIndex == messages.size()) {
                                        adapter.listView.smoothScrollToPosition(adapter.messageIndex - 1);
                                    } else {
                                        adapter.listView.smoothScrollToPosition(adapter.messageIndex);
                                    }
                                }
                            };
                            MessageListPage.channelMessages.getLastMessages(100, messagesCallback);
                        } else {
                            Toast.makeText(adapter.activity, adapter.activity.getResources().
                                    getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }
            adapter.messageIndex++;
        }
    }
}
