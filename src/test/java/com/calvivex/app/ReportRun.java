/*
 * Shared set-up for the report screens' tests. signIn adds a user to the server store and saves
 * that sign-in in the app's session. setOnline sets the Wi-Fi and mobile network states. outbox
 * reads back the outbox JSON the app keeps in the session. Subclasses call signIn before opening
 * any screen that needs a session.
 */
package com.calvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import app.outbox.OutboxItem;
import app.service.SessionManager;
import stubserver.Store;

/** The report screens' tests: a signed-in user, the network, the outbox. */
public abstract class ReportRun extends AppRun {
    /**
     * The test application, shared by the session, the connectivity service and the shadows below.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    protected Store.User signIn(String email, String name) throws Exception {
        Store.User user = server.store.addUser(email, "secret1", name, false);
        // The session is saved with the store's host, so the app's requests go to the test server;
        // every user created here has the same password.
        SessionManager.getInstance(app).saveSignIn(user.email, user.password, server.host(),
                new JSONObject().put("authToken", user.authToken).put("uuid", user.uuid).put("email", user.email)
                        .put("maxVideoDuration", user.maxVideoDuration));
        return user;
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Both network types get the same state, so neither one still counts as connected when the
        // test goes offline.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, online));
        }
        // Idling the main looper lets any work queued by the network change run before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<OutboxItem> outbox() {
        OutboxItem[] items = new Gson().fromJson(SessionManager.getInstance(app).getOutboxJson(), OutboxItem[].class);
        // Gson gives null for a missing or empty stored outbox, which is read here as an empty
        // list.
        return items == null ? Arrays.asList() : Arrays.asList(items);
    }
}
