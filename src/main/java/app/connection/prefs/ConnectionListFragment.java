/*
 * Lists every stored connection by name, plus an add button. Tapping add opens the connection
 * wizard. Tapping a connection stores its id in TempStore under "edited_connection" and then lets
 * the item open ConnectionEditFragment, which reads that id back. The list is rebuilt from the
 * database on each resume.
 */
package app.connection.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.calvivex.app.LarixBroadCast.preference.ConnectionWizard;
import com.calvivex.app.R;

import app.db.DbManager;

import app.core.streaming.connection.ConnectionConfig;

import java.util.List;

public final class ConnectionListFragment extends BasePrefsFragment
{

  public Preference.OnPreferenceClickListener clickListener;

  public ConnectionListFragment()
  {
    super();
    this.clickListener = new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(final Preference preference)
      {
        String prefKey = preference.getKey();
        if (prefKey == null) {
          return false;
        }
        // The add button starts the wizard and consumes the click, so no fragment opens.
        if (prefKey.equals("add_connection")) {
          Intent intent = new Intent(
            ConnectionListFragment.this.getActivity(), ConnectionWizard.class);
          ConnectionListFragment.this.startActivity(intent);
          return true;
        }
        else {
          // The key is the connection id. Returning false lets the item's PreferenceScreen open
          // ConnectionEditFragment, which reads this entry.
          TempStore.INSTANCE.entries.put("edited_connection", prefKey);
          return false; // let the preference open its fragment
        }
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.addPreferencesFromResource(R.xml.pref_dummy);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    PreferenceScreen screen = this.getPreferenceScreen();
    // The screen is cleared and refilled on each resume, so connections added in the wizard or
    // deleted in the edit screen show up on return.
    screen.removeAll();

    // add existing items from database
    Context context = this.getContext();
    List<ConnectionConfig> configs = DbManager.query(
      ConnectionConfig.class, null, null, null, "name ASC", null);
    for (ConnectionConfig connection : configs) {
      PreferenceScreen item = this.getPreferenceManager().createPreferenceScreen(context);
      item.setFragment(ConnectionEditFragment.class.getName());
      item.setTitle(connection.name);
      // ConnectionEditFragment parses this key back with Long.parseLong to load the row.
      item.setKey(Long.toString(connection.id));
      item.setPersistent(false);
      item.setOnPreferenceClickListener(this.clickListener);
      screen.addPreference(item);
    }

    // add "new" button
    Preference add = new Preference(this.getContext());
    add.setTitle(this.getString(R.string.pref_add_connection_title));
    add.setKey("add_connection");
    add.setOnPreferenceClickListener(this.clickListener);
    add.setPersistent(false);
    screen.addPreference(add);
  }
}
