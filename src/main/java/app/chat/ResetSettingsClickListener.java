package app.chat;

import android.content.DialogInterface;

import app.service.SessionManager;

/**
 * Resets stored live-session state: live and the pending post of the recording become false, and
 * the streaming id and URL become empty.
 */
public class ResetSettingsClickListener implements DialogInterface.OnClickListener {

    public final GoLiveFragment fragment;

    public ResetSettingsClickListener(GoLiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SessionManager.getInstance(fragment.activity).setLive(false);
        SessionManager.getInstance(fragment.activity).setStreamingId("");
        SessionManager.getInstance(fragment.activity).setStreamingId("");
        SessionManager.getInstance(fragment.activity).setStreamingUrl("");
        SessionManager.getInstance(fragment.activity).setDraftPending(false);
    }
}
