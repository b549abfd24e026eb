/*
 * Has no instances; reset only sets AppConstants.isReportPending back to false.
 */
package com.calvivex.app.Channels;

import app.chat.AppConstants;

/**
 * The report screen's shared state, cleared when the screen is left.
 */
public final class ReportScreenState {
    private ReportScreenState() {
    }

    public static void reset() {
        AppConstants.isReportPending = false;
    }
}
