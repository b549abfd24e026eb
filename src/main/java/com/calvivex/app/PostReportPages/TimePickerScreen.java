/*
 * Reuses the date-time picker layout with the date picker hidden, so the user picks only a time.
 * The picker starts at the device's current hour and minute. On Next, the chosen time is turned
 * into a 12-hour string, stored in the static selectedTime, and SelectLocationScreen is opened
 * without extras.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerScreen extends Activity {

    public TextView nextButton;
    
    public TimePicker timePicker;
    public DatePicker datePicker;
    public int hour;
    public int minute;
    public String timeText;


    /**
     * Static, so SelectLocationScreen and later screens can read it after this screen finishes,
     * for example "02:05:00 PM".
     */
    public static String selectedTime;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker_screen);

        nextButton = findViewById(R.id.action_bar_next);
        datePicker = findViewById(R.id.datePicker1);
        timePicker = findViewById(R.id.timePicker1);

        // The shared layout contains both pickers; hiding the date picker leaves only the time
        // picker.
        datePicker.setVisibility(View.GONE);

        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour parse below.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                // Built without zero padding, so 14 and 5 become "14:5".
                timeText = hour + ":" + minute;

                SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm:ss aa");

                Date date = null;
               try{
                    // Parsing "14:5" with HH:mm still accepts the single-digit minute, giving
                    // 14:05 on the epoch date.
                    date = timeFormat24.parse(timeText);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Reformats the parsed time, so 14:05 becomes "02:05:00 PM"; the AM/PM text
                // follows the default locale.
                selectedTime = timeFormat12.format(date);
                Intent intent = new Intent(TimePickerScreen.this, SelectLocationScreen.class);
                startActivity(intent);
                // Finished so that going back from the location screen skips the time picker.
                finish();

            }
        });
    }
}
