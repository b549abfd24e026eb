/*
 * Opens the image viewer when a message's media attachment is tapped.
 */
package app.chat.message;

import android.view.View;

import com.twilio.chat.Message;

public final class MediaClickListener implements View.OnClickListener {
    public final MessageListAdapter adapter;
    public final ChatItem message;

    public MediaClickListener(MessageListAdapter messageListAdapter, ChatItem chatItem) {
        this.adapter = messageListAdapter;
        this.message = chatItem;
    }

    @Override
    public final void onClick(View view) {
        Message.Media media = this.message.getMedia();
        String type = media.getType();
        String sid = media.getSid();
        // Only an exact "image/jpeg" type reacts. showImage opens the viewer only when the bitmap
        // is already cached; otherwise it shows a loading toast.
        if (type.contentEquals("image/jpeg")) {
            this.adapter.showImage(sid);
        }
    }
}
