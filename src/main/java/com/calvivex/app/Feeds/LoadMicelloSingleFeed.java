/*
 * Shows where an indoor report lies, as text only, from intent extras; nothing is fetched. The
 * title is the report's description. A list shows, in order, rows for the community, drawing and
 * level numbers (formatted through string resources), the latitude and longitude pair, and the
 * report's state.
 */
package com.calvivex.app.Feeds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.adapters.ListItemAdapter;
import app.feed.listeners.CloseScreenClickListener;

/**
 * Where a report lies indoors (the indoor map SDK is not part of the app here): the report's
 * text, and its community, drawing and level, as the feed hands them over.
 */
public class LoadMicelloSingleFeed extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indoor_feed);
        // The intent must carry extras: getExtras returns null otherwise, and the title line below
        // would fail.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.action_bar_title)).setText(extras.getString("feed_description"));
        findViewById(R.id.action_bar_back).setOnClickListener(new CloseScreenClickListener(this));
        // The row order here is the order shown. Missing int extras read as 0. A missing latitude
        // or longitude string shows as "null", for example "null, null".
        ArrayList<String> places = new ArrayList<>(Arrays.asList(
                getString(R.string.indoor_community, extras.getInt("mIndoorMapCommunity")),
                getString(R.string.indoor_drawing, extras.getInt("mIndoorMapdrawingid")),
                getString(R.string.indoor_level, extras.getInt("mIndoorMaplevelid")),
                extras.getString("feed_latitude") + ", " + extras.getString("feed_longitude"),
                extras.getString("feedState")));
        ((ListView) findViewById(R.id.indoor_places)).setAdapter(new ListItemAdapter(this, places, null));
    }
}
