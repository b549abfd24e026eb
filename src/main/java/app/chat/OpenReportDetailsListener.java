/*
 * Dialog button handler that opens the report-details screen for the currently selected incident.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.HomePage.MainActivity;

import java.util.Objects;

/**
 * Opens report details for MainActivity.selectedIncidentId if one is set.
 */
public final class OpenReportDetailsListener implements DialogInterface.OnClickListener
{
    public final MainActivity.ReportReceiver receiver;
    
    public OpenReportDetailsListener(final MainActivity.ReportReceiver receiver) {
        this.receiver = receiver;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity.ReportReceiver receiver = this.receiver;
        Objects.requireNonNull(receiver);
        final String reportId = MainActivity.selectedIncidentId;
        // Null, empty or whitespace-only ids, such as "  ", skip the launch, and the tap then does
        // nothing more.
        if (reportId != null && !reportId.trim().isEmpty()) {
            final Bundle mapArguments = MapHostFragment.mapArguments;
            // The intent carries no extras. The report id reaches the details screen only through
            // the static MainActivity.selectedIncidentId.
            receiver.mainActivity.startActivity(new Intent(receiver.mainActivity.getApplicationContext(), DemoReportDetails.class));
        }
    }
}
