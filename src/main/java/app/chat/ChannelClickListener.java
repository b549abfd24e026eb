/*
 * Row-tap callback for the chat list. It looks up the channel by the tapped position in the
 * fragment's adapter and stores its sid in the static MainActivity.selectedChannelSid. It then
 * starts MessageListPage with no extras, so that field has to be set first.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.gesture.GestureItemTouchListener;

/**
 * A tap on a chat list row opens that channel's messages.
 */
public class ChannelClickListener implements GestureItemTouchListener.ItemClickCallback {
    public final ChatFragment fragment;

    public ChannelClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Negative positions are dropped before the list is indexed.
        if (position < 0) {
            return;
        }
        MainActivity.selectedChannelSid = fragment.channelAdapter.channels.get(position).getSid();
        fragment.startActivity(new Intent(fragment.getActivity(), MessageListPage.class));
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }
}
