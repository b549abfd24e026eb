/*
 * Confirm button that sets isVideoReady and starts a SendRequestTask. The task gets one argument,
 * the user uuid stored in SessionManager for the fragment's activity.
 */
package app.chat;

import android.content.DialogInterface;

import app.service.SessionManager;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final GoLiveFragment fragment;

    public ConfirmClickListener(GoLiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.isVideoReady = true;

        fragment.new SendRequestTask().execute(new String[]{SessionManager.getInstance(fragment.activity).getUserUuid()});
    }
}
