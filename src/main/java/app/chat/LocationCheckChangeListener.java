/*
 * Copies the switch's new state into the session settings for the host's activity.
 */
package app.chat;

import android.widget.CompoundButton;

import app.service.SessionManager;

import java.util.Objects;

/**
 * Mirrors the switch into the session's public-camera setting.
 */
public final class LocationCheckChangeListener implements CompoundButton.OnCheckedChangeListener
{
    public final SettingsFragment host;
    
    public LocationCheckChangeListener(final SettingsFragment host) {
        this.host = host;
    }
    
    /**
     * Any change, whether made by the user or in code, triggers a write to the session.
     */
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        final SettingsFragment host = this.host;
        Objects.requireNonNull(host);
        if (b) {
            SessionManager.getInstance(host.activity).setPublicCameraEnabled(true);
            SettingsFragment.boolFlag = "true";
        }
        else {
            SettingsFragment.boolFlag = "true";
            SessionManager.getInstance(host.activity).setPublicCameraEnabled(false);
        }
    }
}
