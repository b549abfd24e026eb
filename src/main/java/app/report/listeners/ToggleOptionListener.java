/*
 * Keeps a checkbox field's chosen options as JSON array text in activity.fieldValues, keyed by the
 * field definition's name. It then records in activity.checkedStates whether any chosen option
 * appears among that field's fail values. Each click toggles the option named by the view's tag. A
 * JSONException is printed and leaves the maps as updated so far.
 */
package app.report.listeners;

import android.view.View;

import com.calvivex.app.PostReportPages.PostAnIncident;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages single/multi select option toggles for checkbox-style inputs.
 */
public final class ToggleOptionListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final PostAnIncident activity;

    /**
     * Custom field definition.
     */
    public final JSONObject fieldDef;

    /**
     * Creates the listener with host context and field definition.
     *
     * @param host post incident activity
     * @param def  custom field descriptor
     */
    public ToggleOptionListener(final PostAnIncident host, final JSONObject def) {
        activity = host;
        fieldDef = def;
    }

    /**
     * Toggles an option selection for the current custom field.
     *
     * @param view selected checkbox view
     */
    @Override
    public void onClick(final View view) {
        // The view's tag is the option's value, and every checkbox must carry one.
        final String checkType = view.getTag().toString();

        try {
            if (activity.fieldValues.containsKey(fieldDef.getString("name"))) {
                final String fieldValue = activity.fieldValues.get(fieldDef.getString("name"));

                // An existing array removes the clicked option if it is present and appends it
                // otherwise. For example, from ["A","B"] a click on "A" gives ["B"], and a click
                // on "C" gives ["A","B","C"]. Only the first match is removed.
                if (fieldValue != null && fieldValue.contains("[")) {
                    final JSONArray valueArray = new JSONArray(fieldValue);
                    boolean found = false;

                    for (int j = 0; j < valueArray.length(); j++) {
                        final String value = valueArray.getString(j);

                        if (value.equals(checkType)) {
                            valueArray.remove(j);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        valueArray.put(checkType);
                    }

                    if (valueArray.length() == 0) {
                        activity.fieldValues.put(fieldDef.getString("name"), new JSONArray().toString());
                    } else {
                        activity.fieldValues.put(fieldDef.getString("name"), valueArray.toString());
                    }
                } else {
                    // A stored value without "[" is replaced by a one-element array holding only
                    // the clicked option.
                    final JSONArray dataArray = new JSONArray();
                    dataArray.put(checkType);
                    activity.fieldValues.put(fieldDef.getString("name"), dataArray.toString());
                }
            } else {
                // The first click for a name stores the bare tag text, which is not array text.
                // The parse at 1024 then throws, and checkedStates stays unchanged on that click.
                activity.fieldValues.put(fieldDef.getString("name"), checkType);
            }

            final String failValue = activity.failValues.get(fieldDef.getString("name"));
            // failValues must hold JSON array text for this field's name.
            final JSONArray failValueArray = new JSONArray(failValue);
            boolean status = true;
            final String fieldValue = activity.fieldValues.get(fieldDef.getString("name"));
            final JSONArray valueArray2 = new JSONArray(fieldValue);

            // The labeled break stops both loops at the first chosen option that equals any fail
            // value. For example, selection ["B","C"] with fail values ["C"] gives false, and
            // ["B"] or an empty selection gives true.
            out:
            for (int i = 0; i < valueArray2.length(); i++) {
                final String value = valueArray2.get(i).toString();

                for (int j = 0; j < failValueArray.length(); j++) {
                    final String failValueString = failValueArray.get(j).toString();

                    if (value.equals(failValueString)) {
                        status = false;
                        break out;
                    }
                }
            }

            // SubmitReportListener reads this flag to decide whether the report is sent as pass or
            // fail.
            activity.checkedStates.put(fieldDef.getString("name"), status);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }
}
