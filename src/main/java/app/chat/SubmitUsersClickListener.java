/*
 * Every outcome first calls toggleKeyboard and stores MainActivity.lastState. A blank message, no
 * network or no mentions each close the dialog and stop there. Otherwise the mention lists are
 * filtered to names still present in the message and joined with commas into memberUuid and
 * memberDisplayName. If nothing survives, the request stops with a toast. The three mention lists
 * must stay index-aligned and equal in length, as UserSelectListener keeps them.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.service.SessionManager;

/**
 * Send button of the notes dialog. It validates the message and mentions, then starts
 * RequestBroadcastTask.
 */
public final class SubmitUsersClickListener implements View.OnClickListener {
    public final GoLiveFragment fragment;
    public final Dialog dialog;

    public SubmitUsersClickListener(GoLiveFragment fragment, Dialog dialog){
        this.fragment = fragment;
        this.dialog = dialog;
    }



    @Override
    public final void onClick(View view) {
        GoLiveFragment goLiveFragment = fragment;
        Dialog dialog = this.dialog;
        // Runs before any branch, so the keyboard is handled the same way in every outcome.
        goLiveFragment.toggleKeyboard();
        goLiveFragment.requestMessage = goLiveFragment.messageInput.getText().toString();
        // Saved before validation, so a rejected send still stores the state.
        SessionManager.getInstance(goLiveFragment.activity).setLastState(MainActivity.lastState);
        // trim().isEmpty() already covers the empty case. A message of only spaces also closes the
        // dialog and shows the select_one_user toast.
        if (goLiveFragment.requestMessage.trim().isEmpty() || goLiveFragment.requestMessage.isEmpty()) {
            dialog.dismiss();
            Toast.makeText(goLiveFragment.activity, goLiveFragment.getResources().getString(R.string.select_one_user), Toast.LENGTH_SHORT).show();
        } else if (!MediaUtils.isNetworkConnected( (ConnectivityManager) goLiveFragment.activity.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            dialog.dismiss();
            MediaUtils.showNoInternetDialog(goLiveFragment.activity);
        } else if (goLiveFragment.mentionNames.size() > 0) {
            goLiveFragment.isRequestInProgress = true;
            dialog.dismiss();

            StringBuilder userSet = new StringBuilder();
            StringBuilder nameSet = new StringBuilder();
            // The bound is read on every pass, so the loop keeps up as entries are removed.
            for (int i = 0; i < goLiveFragment.mentionUuids.size(); i++) {

                String name = goLiveFragment.mentionNames.get(i);
                String email = goLiveFragment.mentionEmails.get(i);
                String uuid = goLiveFragment.mentionUuids.get(i);

                // Mentions whose name is no longer in the message are dropped from the three
                // lists, and are not sent.
                if (!goLiveFragment.requestMessage.contains(name)) {
                    goLiveFragment.mentionEmails.remove(email);
                    goLiveFragment.mentionNames.remove(name);
                    goLiveFragment.mentionUuids.remove(uuid);
                    // Removing an entry shifts the next one into index i, and this decrement makes
                    // the loop look at it. Example: names Ann, Bob, Cy and message "hi Ann Cy". At
                    // i=1 Bob is removed, and i=1 again gives Cy. The results are "u1,u3" and
                    // "Ann,Cy".
                    i--;
                    continue;
                }
                // A comma goes before every entry except the first, so neither string starts or
                // ends with one.
                if (userSet.length() > 0) {
                    userSet.append(",");
                    nameSet.append(",");
                }
                userSet.append(uuid);
                nameSet.append(name);
            }
            // Every mention was removed from the message. The dialog is already closed, so only
            // the flag and a toast remain.
            if (userSet.length() == 0) {
                goLiveFragment.isRequestInProgress = false;
                Toast.makeText(goLiveFragment.activity, goLiveFragment.getResources().getString(R.string.select_one_user), Toast.LENGTH_SHORT).show();
                return;
            }
            // Both joined strings are set on the fragment before RequestBroadcastTask starts.
            goLiveFragment.memberUuid = userSet.toString();
            goLiveFragment.memberDisplayName = nameSet.toString();
            goLiveFragment.new RequestBroadcastTask().execute(new String[0]);
        } else {
            goLiveFragment.isRequestInProgress = false;
            dialog.dismiss();
            Toast.makeText(goLiveFragment.activity, goLiveFragment.getResources().getString(R.string.select_one_user), Toast.LENGTH_SHORT).show();
        }
    }
}
