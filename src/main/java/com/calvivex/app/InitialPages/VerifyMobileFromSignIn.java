/*
 * Shows the verify-mobile layout; the activity itself wires no listeners and sends no requests.
 */
package com.calvivex.app.InitialPages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

/**
 * The verify-mobile screen opened from the settings tab.
 */
public class VerifyMobileFromSignIn extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);
    }
}
