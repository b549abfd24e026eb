/*
 * Runnable whose only action is showing the loading dialog over its ContactsPage.
 * GroupChannelCreateCallback posts it to the UI thread after a group channel is created.
 */
package app.chat.handlers;

import com.calvivex.app.TwilioChat.ContactsPage;

import app.media.util.MediaUtils;

public class ContactsRefreshRunnable implements Runnable {
    public final ContactsPage contactsPage;

    public ContactsRefreshRunnable(ContactsPage contactsPage) {
        this.contactsPage = contactsPage;
    }

    @Override
    public void run() {
        MediaUtils.showLoadingDialog(this.contactsPage);
    }
}
