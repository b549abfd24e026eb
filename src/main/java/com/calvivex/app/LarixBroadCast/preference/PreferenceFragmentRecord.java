/*
 * Hosts the connection settings as a PreferenceActivity without headers. Opened plainly, it shows
 * ConnectionListFragment. Each preference that names a fragment opens that fragment in a fresh
 * instance of this same activity. Only the two connection fragments are allowed.
 */
package com.calvivex.app.LarixBroadCast.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import app.connection.prefs.ConnectionEditFragment;
import app.connection.prefs.ConnectionListFragment;

/**
 * The broadcaster's settings screen: the saved connections list (ConnectionListFragment); a
 * connection picked there opens ConnectionEditFragment on a new instance of this screen.
 */
public class PreferenceFragmentRecord extends PreferenceActivity {
    /** Read by ClickAcceptListener; nothing sets it yet. */
    public static int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be in place before super.onCreate, which reads them to choose the
        // fragment; an intent that already names a fragment keeps its choice.
        if (!getIntent().hasExtra(EXTRA_SHOW_FRAGMENT)) {
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, ConnectionListFragment.class.getName());
            getIntent().putExtra(EXTRA_NO_HEADERS, true);
        }
        super.onCreate(savedInstanceState);
    }

    /** A connection picked in the list opens on a screen of its own, which closes when it is done. */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Launches this activity again with the preference's fragment and extras as its arguments,
        // asking for no result; returning true marks the click as handled.
        startWithFragment(pref.getFragment(), pref.getExtras(), null, 0);
        return true;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses any fragment name not accepted here, so a new fragment shown
        // on this screen must be added to this check.
        return ConnectionListFragment.class.getName().equals(fragmentName)
                || ConnectionEditFragment.class.getName().equals(fragmentName);
    }
}
