package app.chat.handlers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * KeyboardDismissClickListener clears the refresh flag, toggles the soft keyboard and
 * dismisses the dialog.
 *
 */
public class KeyboardDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MessageListPage page;

    /**
     * Initializes a new instance of a KeyboardDismissClickListener.
     * @param page the message list page
     * @param dialog the dialog to dismiss
     */
    public KeyboardDismissClickListener(MessageListPage page, Dialog dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The refresh flag is reset on every click, whether or not a refresh was pending.
        page.refreshRequested = false;
        InputMethodManager inputManager = (InputMethodManager) page.context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than hides, so the outcome depends on whether the keyboard is
        // showing at the time.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        dialog.dismiss();

    }
}
