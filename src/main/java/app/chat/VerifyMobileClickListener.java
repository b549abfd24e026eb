/*
 * Opens the mobile-verification screen from the settings fragment.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.InitialPages.VerifyMobileFromSignIn;

import java.util.Objects;

public final class VerifyMobileClickListener implements View.OnClickListener
{
    public final SettingsFragment host;
    
    public VerifyMobileClickListener(final SettingsFragment host) {
        this.host = host;
    }
    
    public final void onClick(final View view) {
        final SettingsFragment host = this.host;
        Objects.requireNonNull(host);
        // The intent is built from the host's activity, and the fragment then starts it.
        host.startActivity(new Intent(host.activity, VerifyMobileFromSignIn.class));
    }
}
