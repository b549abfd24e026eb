package com.calvivex.app.LarixBroadCast.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calvivex.app.AppRun;
import com.calvivex.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.streaming.connection.ConnectionConfig;
import app.db.DbManager;

/** The broadcaster's saved connections: add, edit with the field checks, delete. */
public class SavedConnectionsTest extends AppRun {

    private static PreferenceFragment fragment(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    private static List<String> titles(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = fragment(screen).getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps the preference with this title. */
    private static void tap(Activity screen, String title) {
        ListView list = fragment(screen).getView().findViewById(android.R.id.list);
        int position = titles(screen).indexOf(title);
        if (position < 0) {
            fail(title + " is not on " + titles(screen));
        }
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the text preference with this key, types the value and presses OK. */
    private static void type(Activity screen, String key, String value) {
        EditTextPreference pref = (EditTextPreference) fragment(screen).findPreference(key);
        tap(screen, String.valueOf(pref.getTitle()));
        pref.getEditText().setText(value);
        ((android.app.AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectionConfig stored() {
        List<ConnectionConfig> rows = DbManager.query(ConnectionConfig.class, null, null, null, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void aConnectionIsAddedEditedAndDeleted() {
        ActivityController<PreferenceFragmentRecord> listController = Robolectric.buildActivity(PreferenceFragmentRecord.class).setup();
        PreferenceFragmentRecord list = listController.get();
        assertEquals(List.of("Add connection"), titles(list));
        tap(list, "Add connection");
        ConnectionWizard wizard = (ConnectionWizard) follow(list);
        wizard.nameInput.setText("Studio");
        wizard.urlInput.setText("rtmp://127.0.0.1/live/studio");
        wizard.findViewById(R.id.save_connection).performClick();
        assertTrue(wizard.isFinishing());
        listController.pause().resume();
        assertEquals(List.of("Studio", "Add connection"), titles(list));

        tap(list, "Studio");
        Activity edit = follow(list);
        type(edit, "name", "Studio B");
        assertEquals("Studio B", stored().name);
        type(edit, "url", "rtmp://127.0.0.1/live");
        assertEquals(edit.getString(R.string.url_no_stream), ShadowToast.getTextOfLatestToast());
        assertEquals("rtmp://127.0.0.1/live/studio", stored().url);
        type(edit, "url", "rtmp://127.0.0.1/live/studio2");
        assertEquals("rtmp://127.0.0.1/live/studio2", stored().url);

        tap(edit, "Delete Studio B");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void whatTheChecksRefuseIsNotStored() {
        ActivityController<PreferenceFragmentRecord> listController = Robolectric.buildActivity(PreferenceFragmentRecord.class).setup();
        PreferenceFragmentRecord list = listController.get();
        tap(list, "Add connection");
        ConnectionWizard wizard = (ConnectionWizard) follow(list);
        wizard.urlInput.setText("live/studio");
        wizard.findViewById(R.id.save_connection).performClick();
        assertEquals(wizard.getString(R.string.url_unsupported), wizard.urlInput.getError().toString());
        assertNull(stored());
        wizard.urlInput.setText("srt://ann:secret@127.0.0.1:9000");
        wizard.findViewById(R.id.save_connection).performClick();
        listController.pause().resume();
        tap(list, "127.0.0.1");
        Activity edit = follow(list);

        // the login (from the URL) can't be cleared
        type(edit, "username", "");
        assertEquals(edit.getString(R.string.cant_reset_auth), ShadowToast.getTextOfLatestToast());
        assertEquals("ann", stored().username);
        // an SRT passphrase has 10 to 64 characters
        type(edit, "passphrase", "too short");
        assertEquals(edit.getString(R.string.passphrase_too_short), ShadowToast.getTextOfLatestToast());
        type(edit, "passphrase", "x".repeat(65));
        assertEquals(edit.getString(R.string.passphrase_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(stored().passphrase);
        type(edit, "passphrase", "0123456789");
        assertEquals("0123456789", stored().passphrase);
    }
}
