/*
 * Lists the vitals passed in by intent. onCreate sets the title, the back button, the status and
 * the date. add then turns each reading extra that is present into a row, and the collected list
 * goes to VitalsAdapter in a vertical RecyclerView.
 */
package com.calvivex.app.Kiosk;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;

import java.util.ArrayList;

import app.adapters.VitalsAdapter;
import app.model.ChannelItem2;

/**
 * The readings of the user's last kiosk scan (extras HeartRate, RespirationResult, SPResult,
 * TempResult, Status, ScannedDate), one row each with its meter (VitalsAdapter).
 */
public class ViewMyResultsPage extends AppCompatActivity {
    /**
     * Filled only in onCreate, before the adapter is created; the adapter receives this same list.
     */
    public ArrayList<ChannelItem2> readings = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_results_page);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.my_results);
        findViewById(R.id.action_bar_back).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.results_status)).setText(getIntent().getStringExtra("Status"));
        ((TextView) findViewById(R.id.results_date)).setText(getIntent().getStringExtra("ScannedDate"));
        // Rows appear in this order; a reading missing from the intent leaves no row at all rather
        // than an empty one.
        add("Temperature", "TempResult");
        add("Respiration", "RespirationResult");
        add("Heart Rate", "HeartRate");
        add("SpO2", "SPResult");
        RecyclerView list = findViewById(R.id.results_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new VitalsAdapter(this, readings));
    }

    /** A reading the scan gave (the kiosk gives one value, which is also its average). */
    private void add(String name, String extra) {
        String value = getIntent().getStringExtra(extra);
        if (value != null) {
            // The value is passed twice, as the reading and as its average; the last argument is
            // null.
            readings.add(new ChannelItem2(name, value, value, null));
        }
    }
}
