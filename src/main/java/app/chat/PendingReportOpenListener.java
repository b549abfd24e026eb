/*
 * Dialog button handler that promotes the pending report id to the selected incident and then
 * opens the report-details screen.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.HomePage.MainActivity;

import java.util.Objects;

public final class PendingReportOpenListener implements DialogInterface.OnClickListener
{
    public final MainActivity.ReportReceiver receiver;
    
    public PendingReportOpenListener(final MainActivity.ReportReceiver receiver) {
        this.receiver = receiver;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity.ReportReceiver receiver = this.receiver;
        Objects.requireNonNull(receiver);
        final String pendingReportId = MainActivity.pendingReportId;
        // A blank or whitespace-only pending id leaves selectedIncidentId untouched, and no screen
        // opens.
        if (pendingReportId != null && !pendingReportId.trim().isEmpty()) {
            // The intent carries no extras; the id is passed only through the static
            // MainActivity.selectedIncidentId. pendingReportId itself is left unchanged.
            MainActivity.selectedIncidentId = MainActivity.pendingReportId;
            final Bundle mapArguments = MapHostFragment.mapArguments;
            receiver.mainActivity.startActivity(new Intent(receiver.mainActivity.getApplicationContext(), DemoReportDetails.class));
        }
    }
}
