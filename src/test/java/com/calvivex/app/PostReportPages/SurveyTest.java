/*
 * Exercises the survey form built from a channel's custom field group. seed signs a user into the
 * Health channel. Its group has a mandatory Checkbox field and a mandatory Text field, and it
 * routes failing answers to the Isolation channel. survey() opens the form, and fieldView picks
 * the generated views by index. One test checks that a missing mandatory field blocks sending. The
 * other checks that a failing option sends a fail report with the fail image and the answers as
 * JSON.
 */
package com.calvivex.app.PostReportPages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Base64;

import app.service.ApiConstants;
import stubserver.ReportData;
import stubserver.Store;

/** The survey report (PostAnIncident): the custom field group of the user's channel, pass or fail. */
public class SurveyTest extends ReportRun {
    /**
     * Only health has the signed-in user as a member, through the third addChannel argument;
     * isolation is the fail channel that health's field group names.
     */
    private ReportData.Channel health, isolation;

    @Before
    public void seed() throws Exception {
        Store.User ann = signIn("ann@example.com", "Ann");
        isolation = server.store.reports.addChannel("Isolation", "Failed checks");
        health = server.store.reports.addChannel("Health", "Daily check-in", ann);
        // JsonParser accepts the unquoted keys and single quotes here. Ticking either Fever or
        // Cough, both listed in failvalues, makes the survey fail.
        health.fieldGroup = new ReportData.FieldGroup("Daily check", isolation.uuid, JsonParser.parseString(
                "[{name: 'Symptoms', showtype: 'mandatory', fieldtype: 'Checkbox', options: ['None', 'Fever', 'Cough'],"
                        + " failvalues: ['Fever', 'Cough']}, {name: 'Temperature', showtype: 'mandatory', fieldtype: 'Text'}]")
                .getAsJsonArray());
        // The survey images, as the app encodes them when it starts.
        ApiConstants.passImageData = Base64.getEncoder().encodeToString("pass image".getBytes());
        // The two images hold different bytes, so the media on the sent report shows which one was
        // chosen.
        ApiConstants.failImageData = Base64.getEncoder().encodeToString("fail image".getBytes());
    }

    private PostAnIncident survey() {
        PostAnIncident survey = Robolectric.buildActivity(PostAnIncident.class).setup().get();
        // The send button only shows once the form's fields have been built, so later field
        // lookups find their views.
        waitFor(() -> survey.sendButton.isShown());
        return survey;
    }

    /** The ticked option of a Checkbox field, or the text box of a text field, by its place in the form. */
    private static <T> T fieldView(PostAnIncident survey, int child) {
        LinearLayout fields = survey.findViewById(R.id.custom_fields);
        // Index 2 is the Fever option, as the sent answer shows, and index 5 is the temperature
        // text box.
        return (T) fields.getChildAt(child);
    }

    @Test
    public void aMandatoryFieldLeftEmptyIsNamedAndNothingIsSent() {
        PostAnIncident survey = survey();
        ((CheckBox) fieldView(survey, 1)).performClick();
        survey.sendButton.performClick();
        // Ticking an option satisfies Symptoms, so Temperature is the field the toast names; the
        // expected text has two spaces before the name.
        assertEquals(survey.getString(R.string.please_select_the) + "  Temperature", ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isFinishing());
        assertTrue(outbox().isEmpty());
        assertTrue(server.store.reports.incidents.isEmpty());
    }

    @Test
    public void aFailingAnswerSendsAFailedSurveyToTheFailChannel() throws Exception {
        PostAnIncident survey = survey();
        ((CheckBox) fieldView(survey, 2)).performClick();
        ((EditText) fieldView(survey, 5)).setText("38.5");
        survey.sendButton.performClick();

        // The report counts as sent once the server holds it and the outbox is empty.
        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        // Fever is a fail value, so the status is fail and the report goes only to isolation, not
        // to health. Its media is the fail image's decoded bytes.
        assertEquals("fail", report.scanStatus);
        assertEquals(Arrays.asList(isolation.uuid), report.channels);
        assertArrayEquals("fail image".getBytes(), report.media);
        JsonArray answers = JsonParser.parseString(report.customFields).getAsJsonArray();
        // The answers are compared as parsed JSON, so key order and spacing do not matter. A
        // Checkbox answer is an array of ticked options and a text answer is a plain string.
        assertEquals(JsonParser.parseString("[{customfieldgroups: [{fieldname: 'Symptoms', fieldvalue: ['Fever']},"
                + " {fieldname: 'Temperature', fieldvalue: '38.5'}], groupname: 'Daily check', channeluuid: '"
                + isolation.uuid + "'}]"), answers);
        Intent home = shadowOf(survey).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Even a failed survey returns home with GoTo set to PassPage.
        assertEquals("PassPage", home.getStringExtra("GoTo"));
    }
}
