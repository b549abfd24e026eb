package com.calvivex.app.InitialPages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.calvivex.app.R;

import app.auth.SplashNavigationTask;
import app.service.ApiConstants;
import d.g.a.b.e.e_2;
import d.g.a.b.e.f_2;
import d.g.a.b.n.a_2;
import d.g.a.b.n.b_2;

public class SplashScreen extends Activity implements a_2.a_3 {

    public boolean updateRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        int result;
        boolean available = true;

        Object lock = e_2.c;
        e_2 availability = e_2.d_4;
        result = availability.c(this, f_2.a);
        // Zero means the check passed. Any other code either shows a dialog, when f accepts it, or
        // closes the screen.
        if (result != 0) {
            if (availability.f(result)) {
                availability.d(this, result, ApiConstants.PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                // finish() does not return early, so the toast below still shows.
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
            f_2 availabilityLight = a_2.a;
            b.s.a_2.j(this, "Context must not be null");
            b.s.a_2.j(this, "Listener must not be null");
            // onPostResume runs on the UI thread, which this check expects.
            b.s.a_2.f("Must be called on the UI thread");
            b_2 installTask = new b_2(this, this);
            installTask.execute(new Void[0]);
        }
        // Cleared on every post-resume, so one result with request code 1 starts the task at most
        // once.
        updateRequested = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is scheduled again on each resume, 2000 ms later.
        new Handler().postDelayed(new SplashNavigationTask(SplashScreen.this), 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            this.updateRequested = true;
        }
    }
}
