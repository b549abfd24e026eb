package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reports the server stand-in has been sent, in memory.
 */
public class ReportData {
    /** One report as it was posted. */
    public static class Report {
        public final String sentBy;
        public final Map<String, String> fields;

        Report(String sentBy, Map<String, String> fields) {
            this.sentBy = sentBy;
            this.fields = fields;
        }
    }

    public final List<Report> incidents = new ArrayList<>();
}
