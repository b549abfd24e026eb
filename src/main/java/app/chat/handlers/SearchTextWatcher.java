/*
 * Filters the invite dialog's user list as the search text changes. Each edit lowercases the
 * field's full text and passes it to the page's usersAdapter. The before and after hooks do
 * nothing.
 */
package app.chat.handlers;

import android.text.Editable;
import android.text.TextWatcher;

import com.calvivex.app.TwilioChat.MessageListPage;

public class SearchTextWatcher implements TextWatcher {
    public final MessageListPage page;

    public SearchTextWatcher(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            // The whole current text is used, not just the changed span, so "AN" and "an" filter
            // the same.
            String query = s.toString().toLowerCase();
            // Any exception, including one from a null usersAdapter, is caught and printed, so a
            // failed filter does not propagate out of the text callback.
            this.page.usersAdapter.filterCameras(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
