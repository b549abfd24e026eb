/*
 * Handles info-window clicks that the map sends over binder. On transaction 1 it rebuilds the
 * clicked marker's delegate and reaches the owning fragment through the listener of its
 * d.g.a.b.k.o subclass. It then looks up the marker id in the fragment's maps to choose an action.
 * An incident report opens the report details screen, a key-value entry for another user opens a
 * request dialog, and any other marker is treated as a camera. Exceptions inside that branch are
 * caught, so the no-exception reply is still written when an action fails.
 */
package d.g.a.b.k.h;

import com.calvivex.app.CustomViews.SampleWebview;
import com.calvivex.app.Feeds.DemoReportDetails;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.chat.ConnectionFailListener;
import app.chat.DialogCloseListener;
import app.chat.DialogSubmitClickListener;
import app.chat.PermissionFragment;
import app.model.IncidentReport;
import app.model.KeyValuePair;
import app.service.SessionManager;

import java.util.Objects;

public abstract class f_2 extends d.g.a.b.i.i.b_2 implements g_2 {
    public f_2() {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        // The marker arrives as a strong binder and h_2.A0 wraps it into a delegate whose h()
        // gives the id used as key in every fragment map.
        d.g.a.b.i.i.i_2 markerDelegate = d.g.a.b.i.i.h_2.A0(in.readStrongBinder());
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener listener = ((d.g.a.b.k.o) this).j;
        Objects.requireNonNull(markerDelegate, "null reference");
        PermissionFragment fragment = ((ConnectionFailListener) listener).fragment;
        Objects.requireNonNull(fragment);
        try {
            // The report lookup is checked first, so a marker id present in both maps opens report
            // details and never the dialog.
            IncidentReport incidentReport = fragment.reportsById.get(markerDelegate.h());
            KeyValuePair keyValuePair = fragment.keyValuesById.get(markerDelegate.h());
            if (incidentReport != null) {
                // The report type is handed over through a static field on MainActivity, not as an
                // intent extra.
                MainActivity.selectedIncidentId = incidentReport.reportType;
                fragment.context.startActivity(new Intent(fragment.context, DemoReportDetails.class));
            } else if (keyValuePair != null) {
                SessionManager sessionManager = SessionManager.getInstance(fragment.context);
                // A marker whose value equals the current user's uuid does nothing; only other
                // users' entries open the dialog.
                if (!sessionManager.getUserUuid().equals(keyValuePair.value)) {
                    InputMethodManager imm = (InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    Dialog dialog = new Dialog(fragment.context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Because the dialog is not cancelable, back presses and outside touches leave
                    // it open, and the cancel and send listeners wired below must handle it.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.notes_alert);
                    dialog.show();
                    // The keyboard is forced open right after show so that text can be typed at
                    // once; the edit field takes focus further down.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    EditText editText = (EditText) dialog.findViewById(R.id.edtTxtAddNote);
                    TextView buttonCancel = (TextView) dialog.findViewById(R.id.notes_cancel_button);
                    TextView buttonSend = (TextView) dialog.findViewById(R.id.notes_send_button);
                    TextView notesText = (TextView) dialog.findViewById(R.id.notes_text);
                    ImageView photo = (ImageView) dialog.findViewById(R.id.notes_photo);
                    ImageView video = (ImageView) dialog.findViewById(R.id.notes_video);
                    ImageView gallery = (ImageView) dialog.findViewById(R.id.notes_galley);
                    RelativeLayout imageLayout = (RelativeLayout) dialog.findViewById(R.id.image_layout);
                    // The photo, video and gallery controls and the image area of the notes layout
                    // are hidden, leaving a text-only dialog headed by the request prompt.
                    photo.setVisibility(View.INVISIBLE);
                    video.setVisibility(View.INVISIBLE);
                    gallery.setVisibility(View.INVISIBLE);
                    imageLayout.setVisibility(View.GONE);
                    notesText.setText(fragment.context.getResources().getString(R.string.SendGoLiveRequest));
                    editText.requestFocus();
                    buttonCancel.setOnClickListener(new DialogCloseListener(fragment, dialog));
                    // Send receives the text field, the dialog and the clicked key-value entry,
                    // which ties the request to the clicked marker.
                    buttonSend.setOnClickListener(new DialogSubmitClickListener(fragment, editText, dialog, keyValuePair));
                }
            } else {
                // Camera handling is the fallback when neither earlier map matched; with no camera
                // entry both lookups give null, which takes the last branch below.
                String cameraUuid = fragment.cameraUuidsById.get(markerDelegate.h());
                String cameraType = fragment.cameraTypesById.get(markerDelegate.h());
                // Offline, a message is shown and no camera is opened.
                if (!app.media.util.MediaUtils.isNetworkConnected((ConnectivityManager) fragment.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    app.media.util.MediaUtils.createMessageDialog(fragment.context.getString(R.string.no_internet_access), fragment.context).show();
                } else if (cameraType != null) {
                    // A type of "egs", in any case, syncs the camera through SyncCamerasTask with
                    // its uuid as the only argument instead of opening a screen.
                    if (cameraType.equalsIgnoreCase("egs")) {
                        String[] params = new String[1];
                        params[0] = cameraUuid;
                        fragment.new SyncCamerasTask(null).execute(params);
                    } else {
                        // Every other known type opens the web view with the uuid and camera_pass
                        // set to the string "true", the same as a missing type.
                        Intent intent = new Intent(fragment.context, SampleWebview.class);
                        intent.putExtra("camera_uuid", cameraUuid);
                        intent.putExtra("camera_pass", "true");
                        fragment.context.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(fragment.context, SampleWebview.class);
                    intent.putExtra("camera_uuid", cameraUuid);
                    intent.putExtra("camera_pass", "true");
                    fragment.context.startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
        // This line is reached after any exception caught above, so the caller gets a normal reply
        // even when the click action failed.
        out.writeNoException();
        return true;
    }
}
