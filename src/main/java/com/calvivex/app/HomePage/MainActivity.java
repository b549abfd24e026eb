package com.calvivex.app.HomePage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

/**
 * The home screen: the tab fragments take turns in frame_container.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
