/*
 * Cancel button of the note dialog. It hides the keyboard and closes the dialog without keeping
 * the typed text.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

public final class NoteCancelClickListener implements View.OnClickListener
{
    public final GoLiveFragment host;
    public final Dialog dialog;
    
    public NoteCancelClickListener(final GoLiveFragment host, final Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }
    
    public final void onClick(final View view) {
        final GoLiveFragment host = this.host;
        final Dialog dialog = this.dialog;
        // toggleKeyboard undoes the forced keyboard raised when NoteDialogClickListener opened the
        // dialog.
        host.toggleKeyboard();
        dialog.dismiss();
    }
}
