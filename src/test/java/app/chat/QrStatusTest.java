/*
 * Robolectric checks of the status tab against the stub server. Each signs in, stores or breaks
 * the user's status reading on the server, opens MainActivity, switches to the status tab and then
 * inspects the QR image drawn from the reply. A pass gives a code in the green kiosk colour and a
 * results button that opens the user's readings. A failed request leaves the image empty, and a
 * fail gives a fixed image.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.Kiosk.ViewMyResultsPage;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import java.util.Arrays;

import stubserver.Store;

/** My status (MainActivity's TAB_STATUS): the QR code drawn from the stored status, and my results. */
public class QrStatusTest extends ReportRun {
    /**
     * The reading is keyed by the user's uuid. Waiting for a drawable means the status reply has
     * been handled.
     */
    private QrStatusFragment status(Store.User user, String scanStatus) {
        JsonObject reading = new JsonObject();
        reading.addProperty("scanstatus", scanStatus);
        reading.addProperty("timestamp", 1700000000);
        reading.addProperty("temperature", "98.6");
        reading.addProperty("heartRate", "72");
        server.store.feeds.readings.put(user.uuid, reading);
        QrStatusFragment fragment = openStatus();
        waitFor(() -> fragment.qrImageView.getDrawable() != null);
        return fragment;
    }

    /** The home screen's My status tab, opened once the chat list is shown. */
    private QrStatusFragment openStatus() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the chat list means the home screen's first fragment is committed before the
        // tab is switched.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_STATUS).performClick();
        // Idling the main looper lets the fragment change from the click run before the fragment
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return (QrStatusFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The colour of the QR code's dark modules (the top-left finder pattern's corner). */
    private static int darkColour(ImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Walks the diagonal from the top-left corner. If every pixel there is white, it returns
        // white, which no dark colour will match.
        for (int i = 0; i < bitmap.getWidth(); i++) {
            if (bitmap.getPixel(i, i) != 0xFFFFFFFF) {
                return bitmap.getPixel(i, i);
            }
        }
        return 0xFFFFFFFF;
    }

    @Test
    public void aPassIsDrawnGreenAndShowsMyResults() throws Exception {
        Store.User ann = signIn("ann@example.com", "Ann");
        QrStatusFragment fragment = status(ann, "pass");
        assertEquals(fragment.getResources().getColor(R.color.green_kiosk), darkColour(fragment.qrImageView));
        assertEquals(ann.uuid, fragment.patientId);
        assertEquals(View.VISIBLE, fragment.viewResultsButton.getVisibility());

        fragment.viewResultsButton.performClick();
        Intent results = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The started intent is used to build ViewMyResultsPage, so the results it carries are
        // shown.
        ViewMyResultsPage page = Robolectric.buildActivity(ViewMyResultsPage.class, results).setup().get();
        RecyclerView list = page.findViewById(R.id.results_list);
        // A fixed 480 by 800 layout makes the RecyclerView bind its rows so visibleTexts can read
        // them. The stored 98.6 and 72 appear with their units.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(visibleTexts(page).containsAll(Arrays.asList("pass", "Temperature", "98.6 F", "Heart Rate", "72 BPM")));
    }

    @Test
    public void aFailedStatusRequestDrawsNoCode() throws Exception {
        signIn("ann@example.com", "Ann");
        server.route("GET", "/userqrcodestatus", request -> {
            throw new IOException("no reply");
        });
        // each request runs and ends before its result is handed back
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With no reply, the image never gets a drawable.
        assertNull(openStatus().qrImageView.getDrawable());
    }

    @Test
    public void aFailShowsTheFailImage() throws Exception {
        Store.User ann = signIn("ann@example.com", "Ann");
        QrStatusFragment fragment = status(ann, "fail");
        Bitmap shown = ((BitmapDrawable) fragment.qrImageView.getDrawable()).getBitmap();
        // the fixed fail image (64 px), not a drawn code (320 px)
        assertEquals(64, shown.getWidth());
    }
}
