/*
 * Lets the user pick a report date and keeps it as formatted text in a static field. It then hands
 * over to the next step, closing itself.
 */
package com.calvivex.app.PostReportPages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvivex.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks the date of a report; the time picker in the shared layout is hidden. Next goes on to
 * TimePickerScreen, then SelectLocationScreen, which opens PostFeedScreen.
 */
public class DatePickerScreen extends Activity {

    public TextView nextButton;
    public DatePicker datePicker;
    public TimePicker timePicker;

    /** Static so it survives finish(): the picked date, "MMM dd, yyyy" (e.g. "Mar 05, 2024"). */
    public static String selectedDate;
    /** Tells SelectLocationScreen that the flow started here. */
    public static boolean fromDatePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker_screen);

        nextButton = findViewById(R.id.action_bar_next);
        datePicker = findViewById(R.id.datePicker1);
        timePicker = findViewById(R.id.timePicker1);
        // The layout is shared with the time step, so its time picker is hidden here.
        timePicker.setVisibility(View.GONE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.getInstance starts at the current moment, and set() replaces only year,
                // month and day; the format then keeps only the date part. DatePicker months are
                // zero-based, like Calendar's, so no shift is needed.
                Calendar picked = Calendar.getInstance();
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // SimpleDateFormat uses the default locale, so the month abbreviation follows the
                // device language.
                selectedDate = new SimpleDateFormat("MMM dd, yyyy").format(picked.getTime());
                fromDatePicker = true;
                startActivity(new Intent(DatePickerScreen.this, TimePickerScreen.class));
                // finish() drops this screen from the back stack, so Back from the time step does
                // not return here; the static fields still hold the choice.
                finish();
            }
        });
    }
}
