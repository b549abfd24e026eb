/*
 * Dispatches a chat menu choice by comparing the clicked item's text with string resources. Leave
 * and delete each open a yes/no confirmation whose buttons get their own listeners. Invite builds
 * a searchable, pull-to-refresh user list dialog. The group members and remove member items open
 * the page's members dialog with excludeSelf off or on. The menu dialog is closed first in every
 * case, and an item matching none of these strings does nothing more.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twilio.chat.Member;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.adapters.CameraListAdapter3;
import app.gesture.GestureItemTouchListener;

import java.util.ArrayList;
import java.util.List;

public class ChatMenuItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Raw list of menu labels in display order. Each entry must be a String, because onItemClick
     * casts the entry at the clicked position.
     */
    public final ArrayList items;
    public final MessageListPage page;
    public final Dialog dialog;

    public ChatMenuItemClickListener(MessageListPage page, Dialog dialog, ArrayList items) {
        this.page = page;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.dialog.dismiss();
        // Matching is by displayed text. For example, tapping the item equal to
        // R.string.invite_member fails the leave and delete comparisons and runs the invite
        // branch.
        if (((String) this.items.get(position)).equals(this.page.getResources().getString(R.string.action_leave_channel))) {
            final MessageListPage msgPage = this.page;
            InputMethodManager inputMgr = (InputMethodManager) msgPage.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Built as a titleless, non-cancelable custom_dialog. Back presses and outside taps
            // don't close it; only the button listeners do.
            final Dialog leaveDialog = new Dialog(msgPage);
            leaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            leaveDialog.setCancelable(false);
            leaveDialog.setContentView(R.layout.custom_dialog);
            leaveDialog.show();
            TextView txt_dia = (TextView) leaveDialog.findViewById(R.id.txt_dia);
            Button btn_yes = (Button) leaveDialog.findViewById(R.id.btn_yes);
            Button btn_no = (Button) leaveDialog.findViewById(R.id.btn_no);
            txt_dia.setText(msgPage.getResources().getString(R.string.channel_leave_prompt_message));

            // No only closes the prompt. Yes closes it and then leaves the channel, or switches
            // channels when the user is not a participant (LeaveChannelClickListener).
            btn_no.setOnClickListener(new DismissDialogListener(msgPage, leaveDialog));

            btn_yes.setOnClickListener(new LeaveChannelClickListener(msgPage, leaveDialog));

        } else if (((String) this.items.get(position)).equals(this.page.getResources().getString(R.string.action_delete_channel))) {
            final MessageListPage msgPage = this.page;
            InputMethodManager inputMgr = (InputMethodManager) msgPage.getSystemService(Context.INPUT_METHOD_SERVICE);
            final Dialog delDialog = new Dialog(msgPage);
            delDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            delDialog.setCancelable(false);
            delDialog.setContentView(R.layout.custom_dialog);
            delDialog.show();
            TextView txt_dia = (TextView) delDialog.findViewById(R.id.txt_dia);
            Button btn_yes = (Button) delDialog.findViewById(R.id.btn_yes);
            Button btn_no = (Button) delDialog.findViewById(R.id.btn_no);
            // Same custom_dialog layout as the leave prompt; only the message text differs.
            txt_dia.setText(msgPage.getResources().getString(R.string.channel_delete_prompt_message));

            btn_no.setOnClickListener(new CloseDialogClickListener(msgPage, delDialog));

            // The delete prompt passes the same dialog to CloseDialogClickListener for no and
            // DestroyChannelClickListener for yes.
            btn_yes.setOnClickListener(new DestroyChannelClickListener(msgPage, delDialog));

        } else if (((String) this.items.get(position)).equals(this.page.getResources().getString(R.string.invite_member))) {
            MessageListPage msgPage = this.page;
            // The invite dialog is shown further down only when the user list is non-empty, but
            // its views and listeners are wired either way.
            final Dialog inviteDialog = new Dialog(msgPage);
            inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            inviteDialog.setCancelable(false);
            inviteDialog.setContentView(R.layout.users_listview_alert);
            EditText searchText = (EditText) inviteDialog.findViewById(R.id.searchText);
            ImageView backButton = (ImageView) inviteDialog.findViewById(R.id.camera_left_btn);
            // The recycler view, refresh layout and adapter are stored on the page so
            // SearchTextWatcher and RefreshListener can reach them.
            msgPage.usersRecyclerView = (RecyclerView) inviteDialog.findViewById(R.id.camera_list);
            backButton.setVisibility(View.VISIBLE);
            // The hint text is read through the page's context rather than the page itself.
            searchText.setHint(msgPage.context.getResources().getString(R.string.find_users));
            msgPage.usersSwipeRefreshLayout = (SwipeRefreshLayout) inviteDialog.findViewById(R.id.swipeRefreshLayout);
            // Four colors cycle in the refresh spinner: the primary, primary dark and blue app
            // colors plus a platform blue.
            msgPage.usersSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.blue,
                    android.R.color.holo_blue_dark);
            LinearLayoutManager layoutManager = new LinearLayoutManager(msgPage.context);
            msgPage.usersRecyclerView.setLayoutManager(layoutManager);
            msgPage.usersRecyclerView.setItemAnimator(new DefaultItemAnimator());
            ArrayList<String> memberIdentities = new ArrayList<>();
            // Identities of the active channel's current members, collected for comparison with
            // the page's user list.
            List<Member> membersList = msgPage.activeChannel.getMembers().getMembersList();
            for (int i = 0; i < membersList.size(); i++) {
                memberIdentities.add(membersList.get(i).getIdentity());
            }
            ArrayList<String> invitableUsers = new ArrayList<>();
            // A new list holding the page's userIdentities. The adapter and MemberSelectListener
            // get this list, not the page's own.
            invitableUsers.addAll(msgPage.userIdentities);
            // The comparison result is not used; every user stays in the list.
            for (int i = 0; i < msgPage.userIdentities.size(); i++) {
                for (int j = 0; j < memberIdentities.size(); j++) {
                    msgPage.userIdentities.get(i).equals(memberIdentities.get(j));
                }
            }
            // With an empty user list the dialog never appears, though the adapter and listeners
            // below are still attached.
            if (invitableUsers.size() > 0) {
                inviteDialog.show();
            }
            CameraListAdapter3 adapter = msgPage.usersAdapter = new CameraListAdapter3(msgPage.context, invitableUsers);
            msgPage.usersRecyclerView.setAdapter(adapter);
            ((InputMethodManager) msgPage.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            // Each edit of the search field filters through SearchTextWatcher, which uses the
            // usersAdapter stored on the page just above.
            searchText.addTextChangedListener(new SearchTextWatcher(msgPage));
            // The back arrow closes the invite dialog through KeyboardDismissClickListener, which
            // also receives the page.
            backButton.setOnClickListener(new KeyboardDismissClickListener(msgPage, inviteDialog));
            msgPage.usersSwipeRefreshLayout.setOnRefreshListener(new RefreshListener(msgPage));
            RecyclerView recyclerView = msgPage.usersRecyclerView;
            // GestureItemTouchListener detects row taps and passes them to MemberSelectListener.
            // That listener also receives the dialog, the search field and invitableUsers, so it
            // can map a position back to a user.
            GestureItemTouchListener touchListener = new GestureItemTouchListener(msgPage.context, recyclerView, new MemberSelectListener(msgPage, inviteDialog, searchText, invitableUsers));
            recyclerView.addOnItemTouchListener(touchListener);

        } else if (((String) this.items.get(position)).equals(this.page.getResources().getString(R.string.action_group_members))) {
            // Opens the members dialog out of remove mode.
            this.page.excludeSelf = false;
            // Members dialog in plain viewing mode; MemberItemClickListener ignores taps while
            // excludeSelf is false.
            MessageListPage.showMembersDialog(this.page);

        } else if (!((String) this.items.get(position)).equals(this.page.getResources().getString(R.string.remove_member))) {
        } else {
            this.dialog.dismiss();
            // Turns on remove mode for MemberItemClickListener; the members item turns it off.
            this.page.excludeSelf = true;
            MessageListPage.showMembersDialog(this.page);
        }
    }
}
