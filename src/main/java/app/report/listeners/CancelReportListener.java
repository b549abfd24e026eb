package app.report.listeners;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calvivex.app.PostReportPages.PostAnIncident;

/**
 * Handles cancellation of the report flow.
 */
public final class CancelReportListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final PostAnIncident activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host post incident activity
     */
    public CancelReportListener(final PostAnIncident host) {
        activity = host;
    }

    /**
     * Closes the screen and clears transient state.
     *
     * @param view clicked view
     */
    @Override
    public void onClick(final View view) {
        // The keyboard is hidden only when a view has focus, because the window token comes from
        // that view.
        final View focus = activity.getCurrentFocus();
        if (focus != null) {
            final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Resetting isSending lets a later submit go through.
        activity.isSending = false;

        // status is cleared here, and the submit path sets it again.
        activity.status = null;
        activity.finish();
    }
}
