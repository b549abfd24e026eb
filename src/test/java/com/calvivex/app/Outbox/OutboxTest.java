/*
 * Checks that the outbox screen acts on the row the user tapped. Each test stores a two-report
 * outbox as JSON in the session and opens the screen. It then taps a row, presses a dialog button,
 * and compares the stored outbox, the adapter and the server's incident list. The positive button
 * retries a report and the negative one removes it, as the assertions show. The second test holds
 * the server store's lock so the retried upload cannot finish until the other row has been
 * removed.
 */
package com.calvivex.app.Outbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.outbox.OutboxItem;
import app.service.SessionManager;

/** The outbox screen's retry and remove act on the report tapped, in the stored outbox too. */
public class OutboxTest extends ReportRun {
    /**
     * Builds the key=value payload an outbox item carries. Each value is URL-safe Base64 without
     * line breaks, so a description's own characters never add an '&' that would split the pairs.
     */
    private static String report(String description) {
        return "type=" + Base64.encodeToString("photo".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)
                + "&description=" + Base64.encodeToString(description.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Measuring and laying out gives the list its child views. The row click opens an alert
     * dialog. Idling the main looper runs whatever the chosen button posted before the caller
     * asserts.
     */
    private static void tapRow(OutboxScreen screen, int row, int button) {
        RecyclerView list = screen.findViewById(R.id.outbox_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retryAndRemoveActOnTheTappedReport() throws Exception {
        signIn("ann@example.com", "Ann");
        SessionManager.getInstance(app).setOutboxJson(new Gson().toJson(Arrays.asList(
                new OutboxItem("Gate", report("Gate"), true), new OutboxItem("Lamp", report("Lamp"), true))));
        OutboxScreen screen = Robolectric.buildActivity(OutboxScreen.class).setup().get();

        // Offline, the retry stops at a no-internet dialog and leaves the outbox untouched.
        setOnline(false);
        tapRow(screen, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.no_internet_access),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        setOnline(true);
        // Row 1 is Lamp. Once its upload succeeds, only Gate remains in the stored outbox and in
        // the adapter.
        tapRow(screen, 1, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> outbox().size() == 1);
        assertEquals("Lamp", server.store.reports.incidents.get(0).description);
        assertEquals("Gate", outbox().get(0).description);
        assertEquals(1, screen.adapter.getItemCount());

        // Removing the last row empties the outbox without sending anything, so the server still
        // holds exactly one incident.
        tapRow(screen, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, outbox().size());
        assertEquals(0, screen.adapter.getItemCount());
        assertEquals(1, server.store.reports.incidents.size());
    }

    @Test
    public void aRetryThatEndsAfterAnEarlierRowWasRemovedTakesOutItsOwnReport() throws Exception {
        signIn("ann@example.com", "Ann");
        SessionManager.getInstance(app).setOutboxJson(new Gson().toJson(Arrays.asList(
                new OutboxItem("Gate", report("Gate"), true), new OutboxItem("Lamp", report("Lamp"), true))));
        OutboxScreen screen = Robolectric.buildActivity(OutboxScreen.class).setup().get();

        // The server answers Lamp's retry only after Gate was removed.
        synchronized (server.store) {
            tapRow(screen, 1, AlertDialog.BUTTON_POSITIVE);
            tapRow(screen, 0, AlertDialog.BUTTON_NEGATIVE);
        }
        // After the lock is released the retry completes. An empty outbox proves the retry removed
        // Lamp itself, even though Lamp had moved from row 1 to row 0 by then.
        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        assertEquals("Lamp", server.store.reports.incidents.get(0).description);
        assertEquals(0, screen.adapter.getItemCount());
    }
}
