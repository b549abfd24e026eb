package com.calvivex.app.InitialPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import app.service.SessionManager;

public class SplashScreenTest extends AppRun {
    private Activity landAfterSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return follow(splash);
    }

    @Test
    public void newUserLandsOnSignIn() {
        assertEquals(SignInPage.class, landAfterSplash().getClass());
    }

    @Test
    public void storedSessionLandsOnHome() throws Exception {
        SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .saveSignIn("ann@example.com", "pw", server.host(), new JSONObject("{\"authToken\":\"t\"}"));
        Activity home = landAfterSplash();
        assertEquals(MainActivity.class, home.getClass());
        assertEquals("", home.getIntent().getStringExtra("incident_uuid_from_notification"));
    }
}
