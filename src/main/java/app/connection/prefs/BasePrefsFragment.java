/*
 * Base for the connection preference screens. It keeps one tracked dialog and one tracked toast,
 * closes the previous one before showing a new one, and clears both on pause. Between onResume and
 * onPause it listens to the fragment's shared preferences and copies each changed preference's
 * entry or text into its summary.
 */
package app.connection.prefs;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public abstract class BasePrefsFragment extends PreferenceFragment
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  public AlertDialog dialog;
  public Toast toast;

  /**
   * Nothing happens once the activity is finishing. Otherwise a dialog still on screen is
   * dismissed first, so the field always holds the latest dialog.
   */
  public void showDialog(final AlertDialog.Builder b)
  {
    if (!this.getActivity().isFinishing()) {
      if (this.dialog != null && this.dialog.isShowing()) {
        this.dialog.dismiss();
      }
      this.dialog = b.show();
    }
  }

  /**
   * The toast is built before the finishing check, but it is only stored and shown while the
   * activity is alive. Any earlier toast is cancelled first.
   */
  public void showToast(final String message)
  {
    Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG);
    if (!this.getActivity().isFinishing()) {
      // cancel current toast
      if (this.toast != null) {
        this.toast.cancel();
        this.toast = null;
      }
      this.toast = toast;
      this.toast.show();
    }
  }

  /**
   * Only list and text preferences get a summary: a list shows its selected entry label and a text
   * field shows its raw text. Other types and unknown keys are left untouched.
   */
  public void updateSummary(final String key)
  {
    Preference pref = this.findPreference(key);
    if (pref != null) {
      final CharSequence newValue;
      if (pref instanceof ListPreference) {
        newValue = ((ListPreference) pref).getEntry();
      }
      else if (pref instanceof EditTextPreference) {
        newValue = ((EditTextPreference) pref).getText();
      }
      else {
        return;
      }
      pref.setSummary(newValue);
    }
  }

  @Override
  public void onPause()
  {
    this.getPreferenceManager().getSharedPreferences()
      .unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();

    if (this.dialog != null && this.dialog.isShowing()) {
      this.dialog.dismiss();
    }
    if (this.toast != null) {
      this.toast.cancel();
      this.toast = null;
    }
  }

  /**
   * Keyed preferences in the root adapter are refreshed. Items that have no key or are not
   * preferences are skipped.
   */
  public void refreshSummaries()
  {
    ListAdapter adapter = this.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (item instanceof Preference) {
        Preference pref = (Preference) item;
        String key = pref.getKey();
        if (key != null) {
          this.updateSummary(key);
        }
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // This pairs with the unregister in onPause, so change callbacks arrive only while the
    // fragment is resumed.
    this.getPreferenceManager().getSharedPreferences()
      .registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
  {
    this.updateSummary(key);
  }
}
