/*
 * Shows the splash layout and checks Google Play services on creation; whenever the activity is
 * resumed, SplashNavigationTask runs after 2000 ms unless a pause cancels it first. If services
 * are unavailable, a resolvable error opens a dialog and any other error finishes the activity,
 * and in both cases a toast is shown. An activity result with request code 1 sets updateRequested,
 * which the next onPostResume uses to start an asynchronous security provider install. If that
 * install fails with a resolvable error, a dialog is shown with SplashCancelListener.
 */
package com.calvivex.app.InitialPages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.calvivex.app.R;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.security.ProviderInstaller;

import app.auth.SplashCancelListener;
import app.auth.SplashNavigationTask;
import app.service.ApiConstants;

public class SplashScreen extends Activity implements ProviderInstaller.ProviderInstallListener {

    /**
     * Set only by onActivityResult and cleared in onPostResume, so each such result starts at most
     * one provider install.
     */
    public boolean updateRequested;

    /**
     * Shared by onResume and onPause so a pause can cancel the navigation that resume posted.
     */
    private final Handler navigationHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        int result;
        boolean available = true;

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        result = availability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Any result other than 0 (success) marks services as unavailable.
        if (result != 0) {
            if (availability.isUserResolvableError(result)) {
                availability.getErrorDialog(this, result, ApiConstants.PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                // Unresolvable errors close the splash screen, and the toast below is still shown.
                finish();
            }
            available = false;
        }
        if(!available){
            Toast.makeText(SplashScreen.this,getResources().getString(R.string.google_play_update),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (updateRequested) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // Cleared even when it was already false, so a true value never outlasts one resume.
        updateRequested = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is scheduled again on each resume, 2000 ms later; onPause cancels the pending one.
        navigationHandler.postDelayed(new SplashNavigationTask(SplashScreen.this), 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback on this handler, so navigation cannot fire
        // while the activity is paused.
        navigationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            this.updateRequested = true;
        }
    }

    @Override
    public void onProviderInstalled() {
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Unresolvable failures get no handling here, and onProviderInstalled is empty, so the
        // install outcome does not affect the navigation timer.
        if (availability.isUserResolvableError(errorCode)) {
            availability.showErrorDialogFragment(this, errorCode, ApiConstants.PLAY_SERVICES_REQUEST_CODE,
                    new SplashCancelListener(this));
        }
    }
}
