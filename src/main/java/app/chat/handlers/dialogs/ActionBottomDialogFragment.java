/*
 * Bottom sheet offering two ways to attach a picture. Each button closes the dialog and starts a
 * camera or gallery intent from the host activity, tagged with MessageListPage's request code so
 * the result can be told apart. onStart moves the dialog window to the bottom edge.
 */
package app.chat.handlers.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * The attach choice of the message screen, at the bottom of the screen: take a photo or pick an
 * image. The picture comes back to MessageListPage.onActivityResult.
 */
public class ActionBottomDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_bottom_dialog, container, false);
        // A plain capture intent with no output file set, tagged REQUEST_CAMERA.
        view.findViewById(R.id.action_camera).setOnClickListener(v ->
                pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), MessageListPage.REQUEST_CAMERA));
        // GET_CONTENT limited to image MIME types, tagged REQUEST_GALLERY.
        view.findViewById(R.id.action_gallery).setOnClickListener(v ->
                pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), MessageListPage.REQUEST_GALLERY));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Done in onStart because the dialog's window exists by then; both null checks cover a
            // fragment shown without a dialog.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    private void pick(Intent intent, int requestCode) {
        // Dismisses first, then launches from the activity, not the fragment, so the result goes
        // to the activity's onActivityResult. requireActivity throws if the fragment is no longer
        // attached.
        dismiss();
        requireActivity().startActivityForResult(intent, requestCode);
    }
}
