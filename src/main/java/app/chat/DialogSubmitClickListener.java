/*
 * Handles the submit button of a text-entry dialog on PermissionFragment. It hides the keyboard,
 * stores the typed text in the fragment's inputText and closes the dialog; when the device is
 * online it also starts the fragment's SubmitTask for the given KeyValuePair.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import app.model.KeyValuePair;

public final class DialogSubmitClickListener implements View.OnClickListener {
    public final PermissionFragment screen;
    public final EditText searchField;
    public final Dialog dialog;
    public final KeyValuePair item;

    public DialogSubmitClickListener(PermissionFragment chatActivity, EditText editText, Dialog dialog2, KeyValuePair channelItem) {
        this.screen = chatActivity;
        this.searchField = editText;
        this.dialog = dialog2;
        this.item = channelItem;
    }

    @Override
    public final void onClick(View v) {
        PermissionFragment chatActivity = this.screen;
        EditText editText = this.searchField;
        Dialog dialog2 = this.dialog;
        KeyValuePair channelItem = this.item;
        chatActivity.hideKeyboard();
        // inputText is set before SubmitTask is created, so it already holds this text when the
        // task runs.
        chatActivity.inputText = editText.getText().toString();
        dialog2.dismiss();
        // SubmitTask starts only when the network is connected. Otherwise showNoInternetDialog gets the context and
        // nothing is submitted.
        if (!app.media.util.MediaUtils.isNetworkConnected((ConnectivityManager) chatActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            app.media.util.MediaUtils.showNoInternetDialog(chatActivity.context);
        } else {
            // SubmitTask is an inner class, so it is created on the fragment instance; the item
            // goes in through its constructor and execute gets no strings.
            chatActivity.new SubmitTask(channelItem).execute(new String[0]);
        }
    }
}
