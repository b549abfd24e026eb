/*
 * Builds and shows the chat options dialog when the bound view is clicked. The option labels come
 * from string resources, and some entries are added only for the channel creator. The labels fill
 * a ListView through CameraNameAdapter, and the same list goes to ChatMenuItemClickListener, which
 * acts on the picked row.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import java.util.ArrayList;

import app.adapters.CameraNameAdapter;
import app.service.SessionManager;

/**
 * OptionsMenuClickListener is applied to the button to display the options menu.
 *
 */
public class OptionsMenuClickListener implements View.OnClickListener {
    public final MessageListPage page;

    public OptionsMenuClickListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        MessageListPage messageListPage = page;
        EditText input = MessageListPage.messageEditText;
        final ArrayList<String> items = new ArrayList<>();

        // Every user gets these two entries first, at positions 0 and 1.
        items.add(messageListPage.getResources().getString(R.string.action_group_members));
        items.add(messageListPage.getResources().getString(R.string.action_leave_channel));

        /*
         * The Invite, Remove Member and Delete Channel options are only available if the logged
         * in user is the creator of this channel.
         */
        if (messageListPage.channelCreator.equals(SessionManager.getInstance(messageListPage.context).getUsername())) {
            // Invite and remove are skipped when the current channel's friendly name contains " :
            // ". The creator therefore sees five entries, or three in that case, while other users
            // see two. channelCreator must be non-null for the equals check above.
            if(!MessageListPage.currentChannel.getFriendlyName().contains(" : ")) {
                items.add(messageListPage.getResources().getString(R.string.invite_member));
                items.add(messageListPage.getResources().getString(R.string.remove_member));
            }
            items.add(messageListPage.getResources().getString(R.string.action_delete_channel));
        }

        final Dialog dialog = new Dialog(messageListPage);
        dialog.setContentView(R.layout.simple_listview__dialog);
        dialog.setTitle(messageListPage.context.getResources().getString(R.string.app_name));

                /*
                 * Show the options in a list
                 */
        ListView List = dialog.findViewById(R.id.List);
        CameraNameAdapter dataAdapter = new CameraNameAdapter(messageListPage,
                R.layout.cameras_list_raw, items);
        List.setAdapter(dataAdapter);
        // The click listener receives the list itself, so it must resolve a tapped position
        // against the ordering built above.
        List.setOnItemClickListener(new ChatMenuItemClickListener(messageListPage, dialog, items));

        dialog.show();
    }
}
