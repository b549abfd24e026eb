/*
 * Drives the home screen through its tab bar in Robolectric and checks where each entry point
 * leads: the map feed with its feed-mode menu, the location map with the device layer, the photo
 * or video composer's source dialog and the survey composer. Every test starts from openHome,
 * which signs a user in, grants location permissions, builds the activity and waits until the chat
 * list fills the frame container. tap then clicks a tab-bar child by index and drains the main
 * looper, so the fragment swap commits before shown reads the container. Report tests seed
 * channels on the stub server before tapping, because the composers list them.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvivex.app.Channels.NewDemoChannelPage;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.PostReportPages.PostAnIncident;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.service.ApiConstants;
import playservices.MapsHost;
import stubserver.ReportData;
import stubserver.Store;

/** Where the home screen opens the map feed, the location map and the report composers. */
public class EntriesTest extends ReportRun {
    /**
     * The signed-in user, who also owns every channel the report tests add.
     */
    private Store.User ann;
    private MainActivity home;

    @Before
    public void openHome() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        // Permissions are granted before the activity is built, so they are already in place when
        // setup() runs its lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs are clicked only once the chat list, the first fragment, is in the container.
        waitFor(() -> shown() instanceof ChatFragment);
    }

    /**
     * The fragment now in the main frame container, or null when no transaction has committed
     * there yet.
     */
    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * tab is a child index in the tab bar, such as MainActivity.TAB_MAP; idling the main looper
     * lets the click's fragment replacement run before shown() reads the container.
     */
    private Fragment tap(int tab) {
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    @Test
    public void theMapTabShowsTheFeedWithItsFeedModePicker() {
        MapHostFragment feed = (MapHostFragment) tap(MainActivity.TAB_MAP);
        // The feed first gets a map from MapsHost, then its feed-mode item is fired directly; the
        // dialog it opens is identified by its title.
        feed.onMapReady(new MapsHost().map());
        feed.menu.performIdentifierAction(R.id.map_feed_mode, 0);
        assertEquals(home.getString(R.string.feed_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theLocationTabShowsTheDeviceOnTheMap() {
        LocationMapFragment map = (LocationMapFragment) tap(MainActivity.TAB_LOCATION);
        MapsHost host = new MapsHost();
        // MapsHost records what the fragment asks of the map, so myLocationEnabled shows that the
        // location layer was switched on.
        map.onMapReady(host.map());
        assertTrue(host.myLocationEnabled);
    }

    @Test
    public void aPhotoOrVideoReportStartsFromItsImageSource() {
        // One seeded channel gives the channel page reached through the library path exactly one
        // entry.
        server.store.reports.addChannel("Roads", "Potholes and signs", ann);
        tap(MainActivity.TAB_NEW_REPORT);
        home.findViewById(R.id.report_photo_video).performClick();
        ((android.app.AlertDialog) home.dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.dialog.isShowing());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // Second pass: picking the library source closes the source dialog, records the choice in
        // AppConstants.captureSource and leads to the channel page.
        home.findViewById(R.id.report_photo_video).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        sources.findViewById(R.id.image_source_library).performClick();
        assertFalse(sources.isShowing());
        assertEquals("Choose from Library", AppConstants.captureSource);
        NewDemoChannelPage channels = (NewDemoChannelPage) follow(home);
        // The channels arrive asynchronously, so the adapter must exist before they are counted.
        waitFor(() -> channels.channelAdapter != null);
        assertEquals(1, channels.channels.size());
    }

    @Test
    public void theReportTabPreparesTheReportPicturesAndOpensTheSurvey() {
        ReportData.Channel health = server.store.reports.addChannel("Health", "Daily check-in", ann);
        // The field group gives the channel one mandatory text field; its name is what the survey
        // page should show as groupName.
        health.fieldGroup = new ReportData.FieldGroup("Daily check", health.uuid, JsonParser.parseString(
                "[{name: 'Temperature', showtype: 'mandatory', fieldtype: 'Text'}]").getAsJsonArray());
        // The static image slots are cleared so the checks below see only what this run writes,
        // not values left by an earlier test.
        ApiConstants.passImageData = null;
        ApiConstants.textImage = null;
        tap(MainActivity.TAB_NEW_REPORT);
        home.findViewById(R.id.report_survey).performClick();
        PostAnIncident survey = (PostAnIncident) follow(home);
        // The send button becomes visible only once the survey page has loaded its fields.
        waitFor(() -> survey.sendButton.isShown());
        assertEquals("Daily check", survey.groupName);
        assertNotNull(ApiConstants.passImageData);
        // The text image is written asynchronously, after the pass image is already set.
        waitFor(() -> ApiConstants.textImage != null);
        assertTrue(new java.io.File(app.getFilesDir(), "TextOnlyImageNew.PNG").length() > 0);
    }
}
