/*
 * Walks the dated report flow. The date and time pickers each lead to the next screen on Next. The
 * location screen refuses Next until a place is set. The composer is then started directly, with
 * its coordinates in AppConstants, as the location screen would pass them on. It must show the
 * picked date and time and refuse to send with no channel. Once a channel is tapped and a
 * description typed, it posts one matching report, leaves the outbox empty and opens a thank-you
 * screen with a QR image.
 */
package com.calvivex.app.PostReportPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.calvivex.app.ReportRun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import app.chat.AppConstants;
import stubserver.ReportData;
import stubserver.Store;

/** A report for a picked date, time and place: DatePickerScreen, TimePickerScreen, SelectLocationScreen, PostFeedScreen. */
public class PickedPlaceTest extends ReportRun {
    @Test
    public void theReportCarriesThePickedDateTimeAndPlace() throws Exception {
        Store.User ann = signIn("ann@example.com", "Ann");
        ReportData.Channel roads = server.store.reports.addChannel("Roads", "Potholes and signs", ann);

        DatePickerScreen datePicker = Robolectric.buildActivity(DatePickerScreen.class).setup().get();
        // DatePicker months are zero-based, so 2 is the third month, which the composer later
        // shows as Mar.
        datePicker.datePicker.updateDate(2024, 2, 5);
        datePicker.nextButton.performClick();
        TimePickerScreen timePicker = (TimePickerScreen) follow(datePicker);
        // Hour 14 on the 24-hour picker is what the composer renders as 02:05:00 PM.
        timePicker.timePicker.setCurrentHour(14);
        timePicker.timePicker.setCurrentMinute(5);
        timePicker.nextButton.performClick();
        Activity selectLocation = follow(timePicker);
        selectLocation.findViewById(R.id.action_bar_next).performClick();
        assertEquals(selectLocation.getString(R.string.select_location_first), ShadowToast.getTextOfLatestToast());

        // The point pressed on the map, then Next: SelectLocationScreen opens PostFeedScreen so.
        AppConstants.latitudeText = "-37.8136";
        AppConstants.longitudeText = "144.9631";
        // The coordinates are set as strings, and the assertions below expect them to reach the
        // report unchanged.
        PostFeedScreen post = Robolectric.buildActivity(PostFeedScreen.class, new android.content.Intent()
                .putExtra(AppConstants.extraKey, AppConstants.extraValue)).setup().get();
        assertTrue(visibleTexts(post).containsAll(Arrays.asList("Mar 05, 2024", "02:05:00 PM")));
        post.sendButton.performClick();
        assertEquals(post.getString(R.string.please_select_atleast_one_channel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The channel adapter appears only after the channels load. The 200-pixel-high layout is
        // enough for the single channel row to be child 0.
        waitFor(() -> post.channelList.getAdapter() != null);
        RecyclerView channels = post.channelList;
        channels.measure(0, 0);
        channels.layout(0, 0, 480, 200);
        // Tapping a channel's cover image selects that channel for the report.
        channels.getChildAt(0).findViewById(R.id.coverImageView).performClick();
        post.descriptionField.setText("Flooded underpass");
        post.sendButton.performClick();

        waitFor(() -> post.isFinishing());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("Flooded underpass", report.description);
        assertEquals(Arrays.asList(roads.uuid), report.channels);
        assertEquals("-37.8136", report.latitude);
        assertEquals("144.9631", report.longitude);
        // The expected value is the picked local time parsed in the default time zone, turned from
        // milliseconds into seconds by dividing by 1000.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:05").getTime() / 1000, report.timestamp);
        assertTrue(outbox().isEmpty());
        ThanksGivingPostIncident thanks = (ThanksGivingPostIncident) follow(post);
        assertEquals(report.uuid, thanks.getIntent().getStringExtra("FeedUuid"));
        assertNotNull(((ImageView) thanks.findViewById(R.id.qr_code_image)).getDrawable());
    }
}
