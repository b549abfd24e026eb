/*
 * Opens the action bottom sheet over the message list each time the bound view is clicked.
 */
package app.chat.handlers;

import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

import app.chat.handlers.dialogs.ActionBottomDialogFragment;

/**
 * ShowBottomDialogClickListener encapsulates the logic to show the action bottom dialog.
 *
 */
public class ShowBottomDialogClickListener implements View.OnClickListener {
    public final MessageListPage page;

    public ShowBottomDialogClickListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // A new fragment is created on every click and added through the page's support fragment
        // manager under the tag "ActionBottomDialog".
        ActionBottomDialogFragment addPhotoBottomDialogFragment =
                new ActionBottomDialogFragment();
        addPhotoBottomDialogFragment.show(page.getSupportFragmentManager(),
                "ActionBottomDialog");
    }
}
