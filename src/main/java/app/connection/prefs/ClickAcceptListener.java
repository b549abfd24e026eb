/*
 * Click handler used through one shared instance. It reads PreferenceFragmentRecord.state and
 * returns true, marking each click as handled.
 */
package app.connection.prefs;

import android.preference.Preference;

import com.calvivex.app.LarixBroadCast.preference.PreferenceFragmentRecord;

public final class ClickAcceptListener implements Preference.OnPreferenceClickListener {

  public static final ClickAcceptListener INSTANCE = new ClickAcceptListener();

  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    final int state = PreferenceFragmentRecord.state;

    return true;
  }
}
