/*
 * Opens ContactsPage with no extras on each click; the fragment's getActivity must be non-null
 * when it fires, or building the Intent fails.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.TwilioChat.ContactsPage;

/**
 * The chat list's "new chat" button: opens the contacts to chat with.
 */
public class ContactsClickListener implements View.OnClickListener {
    public final ChatFragment fragment;

    public ContactsClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(fragment.getActivity(), ContactsPage.class));
    }
}
