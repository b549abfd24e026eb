package app.model;

import java.util.ArrayList;

/**
 * Model representation of an incident report.
 */
public class IncidentReport {
    /**
     * Identifier of the report.
     */
    public String reportUuid;
    /**
     * Report type label.
     */
    public String reportType;
    /**
     * Latitude of the report location.
     */
    public String latitude;
    /**
     * Longitude of the report location.
     */
    public String longitude;
    /**
     * Description text.
     */
    public String description;
    /**
     * Timestamp string.
     */
    public String timestamp;
    /**
     * Custom fields of the report.
     */
    public ArrayList<ChannelItem> customFields;
    /**
     * Name of the channel group.
     */
    public String groupName;

    public String channelName;
    /**
     * Channel UUID.
     */
    public String channelUuid;
    /**
     * Severity level.
     */
    public String severityLevel;
    /**
     * Elevation level.
     */
    public int elevationLevel;
    public int scanCount;
    public int attempts;
    /**
     * Report identifier.
     */
    public String reportId;

    /**
     * The no-arg constructor leaves every string and the list null, and every int field at zero.
     */
    public IncidentReport() {
    }

    /**
     * The raw ArrayList is assigned unchecked and not copied. Elements are only checked as
     * ChannelItem when read, and changes to the caller's list show through.
     */
    public IncidentReport(String reportUuid, String reportType, String latitude, String longitude, String description, String timestamp, ArrayList customfields, String groupName, String channelName, String channelUuid, int extraCount, boolean extraFlag, String severityLevel, String extraText, String extraNote, ArrayList extraList, int since, int scanCount, int attempts, String reportId, String extraLabel) {
        this.reportUuid = reportUuid;
        this.reportType = reportType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.timestamp = timestamp;
        this.customFields = customfields;
        this.groupName = groupName;
        this.channelName = channelName;
        this.channelUuid = channelUuid;
        this.severityLevel = severityLevel;
        // elevationLevel comes from the since argument, not from extraCount, so callers must pass
        // the elevation in that position.
        this.elevationLevel = since;
        this.scanCount = scanCount;
        this.attempts = attempts;
        this.reportId =  reportId;
    }
}
