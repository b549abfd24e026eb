/*
 * Responds to a tap on an entry in the member dialog list. After checking the network, it closes
 * the member dialog and finds which of the page's channels the tapped text contains, storing that
 * name in placeholderText. It then opens a yes/no confirmation. No goes to
 * DialogDismissClickListener and Yes goes to AddMemberClickListener, and both are given the new
 * dialog.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import java.util.ArrayList;

import app.gesture.GestureItemTouchListener;
import app.media.util.MediaUtils;

/**
 * MemberSelectListener encapsulates the actions that occur when an item in the member dialog
 * list view is selected.
 *
 */
public class MemberSelectListener implements GestureItemTouchListener.ItemClickCallback {
    public final Dialog dialog;
    public final EditText input;
    /**
     * This is a raw list, and onItemClick casts the entry at the tapped position to String, so
     * every entry must be a String.
     */
    public final ArrayList items;
    public final MessageListPage page;

    public MemberSelectListener(MessageListPage page, Dialog dialog, EditText input,
                                ArrayList items) {
        this.page = page;
        this.dialog = dialog;
        this.input = input;
        this.items = items;
    }

    @Override
    public void onItemClick(View view, int position) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                page.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connection, only the no-internet dialog appears and the member dialog stays
        // open.
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.showNoInternetDialog(page.context);
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) page.context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the soft keyboard rather than hiding it. The member dialog is then closed
        // and the search input emptied.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        dialog.dismiss();
        input.setText("");

        // The first contained channel name wins. For example, tapped text "team-alpha" checked
        // against channels ["team", "alpha"] sets placeholderText to "team". With no match,
        // placeholderText keeps its previous value.
        for (int a = 0; a < page.channels.size(); a++) {
            if (((String) items.get(position)).contains(page.channels.get(a))) {
                page.placeholderText = page.channels.get(a);
                break;
            }
        }

        MessageListPage messageListPage = page;
        InputMethodManager imm = (InputMethodManager) messageListPage.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // This local shadows the dialog field, which still refers to the dismissed member dialog.
        // The confirmation is not cancelable, so only its buttons close it.
        final Dialog dialog = new Dialog(messageListPage);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.show();
        TextView txtDia = dialog.findViewById(R.id.txt_dia);
        Button btnYes = dialog.findViewById(R.id.btn_yes);
        Button btnNo = dialog.findViewById(R.id.btn_no);
        // The prompt is the add_member_prompt_message string, a space, the placeholder name and a
        // question mark.
        txtDia.setText(messageListPage.getResources().getString(R.string.add_member_prompt_message) + " " + messageListPage.placeholderText + "?");
                /*
                 * No is clicked, dismiss the dialog and return control
                 */
        btnNo.setOnClickListener(new DialogDismissClickListener(messageListPage, dialog));

                /*
                 * Yes is clicked, add the selected member
                 */
        btnYes.setOnClickListener(new AddMemberClickListener(messageListPage, dialog));


    }

    /**
     * Long presses on member entries are ignored.
     */
    @Override
    public void onItemLongClick(View view, int position) {

    }
}
