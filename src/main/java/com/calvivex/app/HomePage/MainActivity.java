package com.calvivex.app.HomePage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

/**
 * The home screen: the tab fragments take turns in frame_container.
 */
public class MainActivity extends AppCompatActivity {
    /** the incident whose details DemoReportDetails opens */
    public static String selectedIncidentId;
    /** the chat channel MessageListPage opens */
    public static String selectedChannelSid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
