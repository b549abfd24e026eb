package app.chat;

import android.content.DialogInterface;

import app.service.SessionManager;

/**
 * Resets stored live-session state: active and request-sent become false, and the id, stream name
 * and URL become empty.
 */
public class ResetSettingsClickListener implements DialogInterface.OnClickListener {

    public final GoLiveFragment fragment;

    public ResetSettingsClickListener(GoLiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SessionManager.getInstance(fragment.activity).setLiveActive(false);
        SessionManager.getInstance(fragment.activity).setLiveSessionId("");
        SessionManager.getInstance(fragment.activity).setLiveStreamName("");
        SessionManager.getInstance(fragment.activity).setLiveStreamUrl("");
        SessionManager.getInstance(fragment.activity).setLiveRequestSent(false);
    }
}
