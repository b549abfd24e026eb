/*
 * Cancel button of the note dialog. It clears the fragment's request flag and mention state, calls
 * toggleKeyboard, then dismisses the dialog.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

public class ClearNotesClickListener implements View.OnClickListener {
    public final GoLiveFragment fragment;
    public final Dialog dialog;

    public ClearNotesClickListener(GoLiveFragment fragment, Dialog dialog){
        this.fragment = fragment;
        this.dialog = dialog;
    }



    @Override
    public void onClick(View v) {
        // The lists are cleared together, so the next dialog cannot pair a leftover uuid with a
        // new name at the same index.
        fragment.isRequestInProgress = false;
        fragment.mentionQuery.setLength(0);
        fragment.mentionUuids.clear();
        fragment.mentionNames.clear();
        fragment.mentionEmails.clear();
        fragment.mentionLabels.clear();
        fragment.memberUuid = null;
        fragment.memberDisplayName = null;

        fragment.toggleKeyboard();
        dialog.dismiss();
    }
}
