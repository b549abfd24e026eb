/*
 * Edits one stored connection, whose id the list screen leaves in TempStore under
 * "edited_connection". Each resume loads that row and rebuilds the whole screen from it. Login
 * fields are added only when both a username and a password are set, and encryption fields only
 * when the URL parses as encrypted. One change listener validates each edit, writes it into the
 * loaded connection and saves it; one click listener confirms and performs deletion. The text
 * inputs are non-persistent, so their values live only in the connection row.
 */
package app.connection.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;

import com.calvivex.app.R;

import app.db.DbManager;

import app.core.streaming.connection.ConnectionConfig;
import app.core.streaming.connection.UrlParser;
import app.media.util.MediaUtils;
import app.stream.Streamer;

import java.util.Arrays;

public final class ConnectionEditFragment extends BasePrefsFragment
{

  /**
   * Row loaded in onResume. Both listeners change it and call save() to write it back.
   */
  public ConnectionConfig connection;
  public Preference.OnPreferenceChangeListener changeListener;
  public Preference.OnPreferenceClickListener deleteListener;

  public ConnectionEditFragment()
  {
    // Returning false rejects the edit, and the preference keeps its old value. Returning true
    // lets the preference take the typed value.
    this.changeListener = new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue)
      {
        String value = ((String) newValue);
        // An empty value resets the optional fields to their defaults. Login fields can't be
        // blanked: clearing the password shows a toast, and the old password stays.
        if (value.isEmpty()) {
          switch (preference.getKey()) {
            case "username":
            case "password":
              ConnectionEditFragment.this.showToast(ConnectionEditFragment.this.getString(R.string.cant_reset_auth));
              return false;
            case "latency":
              // Zero stands for "use default", which matches how onResume summarises a latency or
              // bandwidth of 0.
              ConnectionEditFragment.this.connection.latency = 0;
              ConnectionEditFragment.this.findPreference("latency").setSummary(
                ConnectionEditFragment.this.getString(R.string.use_default));
              break;
            case "maxbw":
              ConnectionEditFragment.this.connection.maxBw = 0;
              ConnectionEditFragment.this.findPreference("maxbw").setSummary(
                ConnectionEditFragment.this.getString(R.string.use_default));
              break;
            case "passphrase":
              // A cleared passphrase is stored as null, so the next onResume shows the field with
              // no text and no summary.
              ConnectionEditFragment.this.connection.passphrase = null;
              ConnectionEditFragment.this.findPreference("passphrase").setSummary("");
              break;
            default:
              return false;  // an unexpected pref
          }
          // Only the three optional keys above reach this point, because username, password and
          // unknown keys have already returned.
          ConnectionEditFragment.this.connection.save();
          return true;
        }

        // latency, maxbw, rejected values and unknown keys skip the save below
        boolean save = true;
        switch (preference.getKey()) {
          case "name":
            // The name also appears in the delete button's title, so both are updated together.
            ConnectionEditFragment.this.connection.name = value;
            ConnectionEditFragment.this.findPreference("name").setTitle(
              ConnectionEditFragment.this.connection.name);
            ConnectionEditFragment.this.findPreference("delete").setTitle(String.format(
              ConnectionEditFragment.this.getString(R.string.delete_connection),
              ConnectionEditFragment.this.connection.name));
            break;
          case "url":
            // The URL is accepted only when the parser returns a non-null url. Otherwise the toast
            // path after this block runs.
            UrlParser.ParseResult parseResult = UrlParser.parse(ConnectionEditFragment.this.getActivity(), value);
            if (parseResult.url != null) {
              // RTSP connections fall back to the default mode
              if ("rtsp".equalsIgnoreCase(parseResult.scheme) || "rtsps".equalsIgnoreCase(parseResult.scheme)) {
                ConnectionEditFragment.this.connection.mode = 0;
              }

              // drop the login preferences unless mode 1 is used
              if (parseResult.isAuthenticated()) {
                // The RTSP check just above sets mode 0, so an authenticated rtsp or rtsps URL
                // always loses its login fields here.
                if (ConnectionEditFragment.this.connection.mode != 1) {
                  PreferenceScreen screen = ConnectionEditFragment.this.getPreferenceScreen();
                  Preference pref1 = screen.findPreference("username");
                  Preference pref2 = screen.findPreference("password");
                  // Either field may be absent, because onResume adds them only when both username
                  // and password are non-empty.
                  if (pref1 != null) {
                    screen.removePreference(pref1);
                    ConnectionEditFragment.this.connection.username = null;
                  }
                  if (pref2 != null) {
                    screen.removePreference(pref2);
                    ConnectionEditFragment.this.connection.password = null;
                  }
                }
              }
              // reset key length when it is not a supported value
              ConnectionConfig conf = ConnectionEditFragment.this.connection;
              // For example, a stored 20 becomes 16, while 24 is kept.
              if (conf.keyLength != 16 && conf.keyLength != 24 && conf.keyLength != 32) {
                conf.keyLength = 16;
              }
              ConnectionEditFragment.this.connection.url = value;
              ConnectionEditFragment.this.findPreference("url").setSummary(ConnectionEditFragment.this.connection.url);
              break;
            }
            // A rejected URL is not saved. The handler still returns true at the end, though, so
            // the field keeps the typed text and the summary shows it.
            ConnectionEditFragment.this.showToast(parseResult.errorMessage);
            ConnectionEditFragment.this.findPreference("url").setSummary(value);
            save = false;
            break;
          case "username":
            ConnectionEditFragment.this.connection.username = value;
            ConnectionEditFragment.this.findPreference("username").setSummary(
              ConnectionEditFragment.this.connection.username);
            break;
          case "password":
            ConnectionEditFragment.this.connection.password = value;
            ConnectionEditFragment.this.findPreference("password").setSummary(
              ConnectionEditFragment.this.connection.password.replaceAll(".", "*"));
            break;
          case "passphrase":
            // Accepted lengths are 10 to 64 inclusive. A 9-character passphrase is refused with a
            // toast; a 64-character one is stored.
            if (value.length() < 10) {
              ConnectionEditFragment.this.showToast(
                ConnectionEditFragment.this.getString(R.string.passphrase_too_short));
              save = false;
              break;
            }
            if (value.length() > 64) {
              ConnectionEditFragment.this.showToast(
                ConnectionEditFragment.this.getString(R.string.passphrase_too_long));
              save = false;
              break;
            }
            ConnectionEditFragment.this.connection.passphrase = value;
            ConnectionEditFragment.this.findPreference("passphrase").setSummary(
              ConnectionEditFragment.this.connection.passphrase.replaceAll(".", "*"));
            break;
          case "pbkeylen":
            // The selected entry value is parsed straight into keyLength and saved below.
            ConnectionEditFragment.this.connection.keyLength = Integer.parseInt(value);
            break;
          case "mode":
            // The mode is stored as a number. onResume later passes it to setValueIndex as the
            // list index.
            ConnectionEditFragment.this.connection.mode = Integer.parseInt(value);
            break;
          case "latency":
            // Saving happens inside the try. If the value is not numeric, neither the stored value
            // nor the summary changes.
            save = false;
            try {
              ConnectionEditFragment.this.connection.latency = Integer.parseInt(value);
              ConnectionEditFragment.this.connection.save();
              ConnectionEditFragment.this.findPreference("latency").setSummary(
                ConnectionEditFragment.this.connection.latency == 0
                  ? ConnectionEditFragment.this.getString(R.string.use_default)
                  : value);
              break;
            }
            catch (NumberFormatException e) { /* invalid values are ignored */ }
            break;
          case "maxbw":
            save = false;
            try {
              ConnectionEditFragment.this.connection.maxBw = Integer.parseInt(value);
              ConnectionEditFragment.this.connection.save();
              ConnectionEditFragment.this.findPreference("maxbw").setSummary(
                ConnectionEditFragment.this.connection.maxBw == 0
                  ? ConnectionEditFragment.this.getString(R.string.use_default)
                  : value);
            }
            catch (NumberFormatException e) { /* invalid values are ignored */ }
            break;
          default:
            save = false;
            break;
        }
        if (save) {
          ConnectionEditFragment.this.connection.save();
        }

        // show the CDN type under the connection name
        Streamer.CdnType[] types = Streamer.CdnType.values();
        String cdnSummary = (types[ConnectionEditFragment.this.connection.cdnType] != Streamer.CdnType.DEFAULT)
          ? String.format(ConnectionEditFragment.this.getString(R.string.cdn_type), types[ConnectionEditFragment.this.connection.cdnType])
          : "";
        ConnectionEditFragment.this.findPreference("name")
          .setSummary(cdnSummary);

        return true;
      }
    };
    this.deleteListener = new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(final Preference preference)
      {
        String prefKey = preference.getKey();
        if (prefKey == null) {
          return false;
        }
        // Only the delete button is handled. The confirmation goes through showDialog, so it
        // replaces any earlier dialog and is dismissed on pause.
        if (prefKey.equals("delete")) {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            ConnectionEditFragment.this.getContext());
          dialogBuilder.setTitle(R.string.delete_connection_cnf_title);
          String msg = String.format(
            ConnectionEditFragment.this.getString(R.string.delete_connection_cnf_text),
            ConnectionEditFragment.this.connection.name);
          dialogBuilder.setMessage(msg);
          dialogBuilder.setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface i, int which)
              {
                // With the entry removed, a later resume of this screen finds no id and finishes.
                TempStore.INSTANCE.entries.remove("edited_connection");
                Long id = ConnectionEditFragment.this.connection.id;
                // The row is deleted by its Id column only when the id is positive. In either case
                // the activity then finishes.
                if (id != null && id > 0) {
                  String message = ConnectionConfig.class.getSimpleName() + " deleted : " + id;
                  DbManager.getDatabase().delete(
                    MediaUtils.getTableName(ConnectionConfig.class), "Id=?", new String[]{id.toString()});
                }
                ConnectionEditFragment.this.getActivity().finish();
              }
            });
          // "no" button without a click listener
          dialogBuilder.setNegativeButton(android.R.string.no, null).setCancelable(true);
          ConnectionEditFragment.this.showDialog(dialogBuilder);
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // onResume empties whatever this resource adds and builds every preference in code.
    this.addPreferencesFromResource(R.xml.pref_dummy);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    PreferenceScreen screen = this.getPreferenceScreen();
    // Starting from an empty screen keeps repeated resumes from adding duplicate preferences.
    screen.removeAll();

    // expect an entry for specific connection to exist in storage
    Object id = TempStore.INSTANCE.entries.get("edited_connection");
    if (id != null) {
      // The stored value is the string key that the list screen set, which is the connection id.
      this.connection = DbManager.findById(ConnectionConfig.class, Long.parseLong(((String) id)));
      if (this.connection != null) {
        Context context = this.getContext();

        // The URL is parsed once here to decide whether the encryption fields are shown.
        UrlParser.ParseResult parseResult = UrlParser.parse(context, this.connection.url);

        EditTextPreference nameInput;
        EditTextPreference input;
        ListPreference select;
        Preference button;

        nameInput = new EditTextPreference(context);
        nameInput.setKey("name");
        nameInput.setOnPreferenceChangeListener(this.changeListener);
        nameInput.setTitle(this.connection.name);
        nameInput.setText(this.connection.name);
        nameInput.setPersistent(false);
        screen.addPreference(nameInput);

        input = new EditTextPreference(context);
        input.setKey("url");
        input.setOnPreferenceChangeListener(this.changeListener);
        input.setTitle(R.string.connection_url);
        input.setText(this.connection.url);
        input.setSummary(this.connection.url);
        input.setPersistent(false);
        screen.addPreference(input);

        // Unlike the text inputs, this list keeps the default persistence. A selection is also
        // written to shared preferences, and the base class listener then refreshes its summary.
        select = new ListPreference(context);
        select.setKey("mode");
        select.setOnPreferenceChangeListener(this.changeListener);
        select.setTitle(R.string.connection_mode);
        select.setEntryValues(R.array.mode_values);
        select.setEntries(R.array.mode_entries);
        // The stored mode is used directly as the index into the mode values.
        select.setValueIndex(this.connection.mode);
        select.setSummary(select.getEntry());
        screen.addPreference(select);

        Streamer.CdnType[] cdnTypes = Streamer.CdnType.values();
        // set CDN type
        if (cdnTypes[this.connection.cdnType] != Streamer.CdnType.DEFAULT) {
          nameInput.setSummary(String.format(this.getString(R.string.cdn_type), cdnTypes[this.connection.cdnType]));
        }

        if (this.connection.username != null && !this.connection.username.isEmpty() &&
          this.connection.password != null && !this.connection.password.isEmpty()) {
          input = new EditTextPreference(context);
          input.setKey("username");
          input.setOnPreferenceChangeListener(this.changeListener);
          input.setTitle(R.string.connection_login);
          input.setText(this.connection.username);
          input.setSummary(this.connection.username);
          input.setPersistent(false);
          screen.addPreference(input);

          input = new EditTextPreference(context);
          input.setKey("password");
          input.setOnPreferenceChangeListener(this.changeListener);
          input.setTitle(R.string.connection_password);
          input.setText(this.connection.password);
          // The edit dialog masks typed characters, while the summary shows one asterisk per
          // character.
          input.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          input.setSummary(this.connection.password.replaceAll(".", "*"));
          input.setPersistent(false);
          screen.addPreference(input);
        }
        if (parseResult.isEncrypted()) {
          input = new EditTextPreference(context); // encryption
          input.setKey("passphrase");
          input.setOnPreferenceChangeListener(this.changeListener);
          input.setTitle(R.string.passphrase);
          input.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          // With no passphrase, the field starts empty and has no summary.
          if (this.connection.passphrase != null) {
            input.setText(this.connection.passphrase);
            input.setSummary(this.connection.passphrase.replaceAll(".", "*"));
          }
          input.setPersistent(false);
          screen.addPreference(input);

          final Integer[] pbKeyLenValues = new Integer[]{16, 24, 32};
          select = new ListPreference(context);
          select.setKey("pbkeylen");
          select.setOnPreferenceChangeListener(this.changeListener);
          select.setTitle(R.string.pbkeylen);
          select.setEntryValues(R.array.pbkeylen_values);
          select.setEntries(R.array.pbkeylen_entries);
          try {
            // For a key length other than 16, 24 or 32, indexOf returns -1. setValueIndex(-1) then
            // throws when it indexes the entry values, so the catch falls back to the first entry.
            select.setValueIndex(Arrays.asList(pbKeyLenValues).indexOf(this.connection.keyLength));
          }
          catch (ArrayIndexOutOfBoundsException e) {
            select.setValueIndex(0);
          }
          select.setSummary(select.getEntry());
          screen.addPreference(select);

          input = new EditTextPreference(context);
          input.setKey("latency");
          input.setOnPreferenceChangeListener(this.changeListener);
          input.setTitle(R.string.latency);
          input.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
          // The text holds the raw number, while the summary swaps 0 for the use_default label.
          // For example, 0 edits as "0" but reads as default, and 120 is shown as is.
          input.setText(Integer.toString(this.connection.latency));
          input.setSummary(
            (this.connection.latency == 0)
              ? this.getString(R.string.use_default)
              : Integer.toString(this.connection.latency));
          input.setPersistent(false);
          screen.addPreference(input);

          input = new EditTextPreference(context);
          input.setKey("maxbw");
          input.setOnPreferenceChangeListener(this.changeListener);
          input.setTitle(R.string.maxbw);
          input.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
          input.setText(Integer.toString(this.connection.maxBw));
          input.setSummary(
            this.connection.maxBw == 0
              ? this.getString(R.string.use_default)
              : Integer.toString(this.connection.maxBw));
          input.setPersistent(false);
          screen.addPreference(input);
        }
        button = new Preference(context);
        button.setKey("delete");
        // Added for every loaded connection, whether or not its URL is encrypted.
        button.setTitle(String.format(this.getString(R.string.delete_connection), this.connection.name));
        button.setPersistent(false);
        button.setOnPreferenceClickListener(this.deleteListener);
        screen.addPreference(button);
      }
    }
    // A missing id, or a row that no longer exists, closes the activity instead of leaving an
    // empty screen.
    if (id == null || this.connection == null) {
      this.getActivity().finish();
    }
  }
}
