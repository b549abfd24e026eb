/*
 * Click handler that only dismisses the dialog it was given. The ContactsPage constructor argument
 * is not stored.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.calvivex.app.TwilioChat.ContactsPage;

public class DismissContactsDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissContactsDialogListener(ContactsPage contactsPage, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
