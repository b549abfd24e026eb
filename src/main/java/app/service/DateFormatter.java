/*
 * Formats epoch milliseconds as abbreviated month, day, year and 12-hour time with AM/PM, in the
 * default time zone and locale, building a new formatter on every call.
 */
package app.service;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a report's time for the feed rows.
 */
public class DateFormatter {
    public String format(long epochMillis) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(epochMillis));
    }
}
