/*
 * Send button of the note dialog. It hides the keyboard, keeps the typed note and opens channel
 * selection with that note.
 */
package app.chat;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.calvivex.app.GoLive.SelectChannelsForGoLive;

public final class NoteSendClickListener implements View.OnClickListener
{
    public final GoLiveFragment host;
    public final Dialog dialog;
    
    public NoteSendClickListener(final GoLiveFragment host, final Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }
    
    public final void onClick(final View view) {
        final GoLiveFragment host = this.host;
        final Dialog dialog = this.dialog;
        host.toggleKeyboard();
        // The note is stored in a static field as well as in the intent, so code outside this
        // intent can still read it after the dialog is gone.
        GoLiveFragment.requestMessage = host.messageInput.getText().toString();
        dialog.dismiss();
        final Intent intent = new Intent(host.activity, SelectChannelsForGoLive.class);
        // The extra key "Note" must match the key the receiving activity reads.
        intent.putExtra("Note", GoLiveFragment.requestMessage);
        host.startActivity(intent);
    }
}
