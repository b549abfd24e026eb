/*
 * Cancel handler for the GoLive request dialog. It hides the keyboard through the fragment's view
 * window token first, then dismisses the dialog; no request is sent.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

/**
 * The GoLive request dialog's cancel button: hides the keyboard and closes the dialog.
 */
public final class DialogCloseListener implements View.OnClickListener {
    public final PermissionFragment fragment;
    public final Dialog dialog;

    public DialogCloseListener(PermissionFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        fragment.hideKeyboard();
        dialog.dismiss();
    }
}
