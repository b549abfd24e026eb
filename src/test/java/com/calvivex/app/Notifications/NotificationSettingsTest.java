/*
 * Drives the notification settings screen against the test server. seed signs a user in and gives
 * them one channel. page() opens the screen and lays its channel list out so that the single row
 * exists. One test flips the row's switch and the other flips the master switch, each then
 * checking the server store and the session. page() waits for exactly one channel, so it relies on
 * seed having run.
 */
package com.calvivex.app.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.calvivex.app.R;
import com.calvivex.app.ReportRun;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.service.SessionManager;
import stubserver.ReportData;
import stubserver.Store;

/** Notification settings: the per-channel switches and the device's push registration. */
public class NotificationSettingsTest extends ReportRun {
    /**
     * Set by seed before each test; roads starts with notifications on, as the first assertion of
     * the switch test shows.
     */
    private Store.User ann;
    private ReportData.Channel roads;

    @Before
    public void seed() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        roads = server.store.reports.addChannel("Roads", "Potholes and signs", ann);
    }

    /**
     * The list has no child views until it is measured and laid out, so the 480 by 800 layout is
     * what makes getChildAt(0) return the channel row.
     */
    private NotificationSettingsPage page() {
        NotificationSettingsPage page = Robolectric.buildActivity(NotificationSettingsPage.class).setup().get();
        waitFor(() -> page.channels.size() == 1);
        page.channelList.measure(0, 0);
        page.channelList.layout(0, 0, 480, 800);
        return page;
    }

    @Test
    public void aChannelsSwitchReachesTheServer() {
        NotificationSettingsPage page = page();
        ToggleButton toggle = page.channelList.getChildAt(0).findViewById(R.id.channel_toggle_btn);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The switch change reaches the server asynchronously; the wait ends when the stored
        // channel's flag turns false.
        waitFor(() -> !roads.notifications);
        // Redrawn, the row shows the switch as it was left.
        page.channelList.getAdapter().notifyDataSetChanged();
        page.channelList.measure(0, 0);
        page.channelList.layout(0, 0, 480, 800);
        toggle = page.channelList.getChildAt(0).findViewById(R.id.channel_toggle_btn);
        assertFalse(toggle.isChecked());

        // With the channel's members cleared, the next switch request is refused, so the
        // unable-to-process toast appears and the flag stays false.
        roads.members.clear();
        toggle.performClick();
        waitFor(() -> page.getString(R.string.unable_to_process_your_request).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(roads.notifications);
    }

    @Test
    public void theMasterSwitchRegistersTheDeviceTokenAndDropsIt() {
        // Starting with notifications off makes the first click an enable, which must register
        // this device's token against the user's uuid.
        SessionManager.getInstance(app).setNotificationsEnabled(false);
        NotificationSettingsPage page = page();
        assertFalse(page.notificationToggle.isChecked());

        page.notificationToggle.performClick();
        waitFor(() -> "Notifications enabled on this device".equals(ShadowToast.getTextOfLatestToast()));
        String token = SessionManager.getInstance(app).getDeviceToken();
        // Map.of compares the whole device registry, so an extra or duplicate registration fails
        // this check.
        assertEquals(Map.of(token, ann.uuid), server.store.feeds.devices);
        assertTrue(SessionManager.getInstance(app).isNotificationsEnabled());

        page.notificationToggle.performClick();
        // Turning the master switch off must drop the registration entirely and clear the session
        // flag.
        waitFor(() -> server.store.feeds.devices.isEmpty());
        assertFalse(SessionManager.getInstance(app).isNotificationsEnabled());
    }
}
