package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivex.app.R;

/**
 * Opens a title-less, non-cancelable note dialog and forces the soft keyboard up. It wires the
 * dialog's cancel and send buttons to NoteCancelClickListener and NoteSendClickListener. The edit
 * field is stored on the host as messageInput so the send listener can read it later. The photo,
 * video and gallery buttons and the image area are hidden, so only text entry remains. The send
 * button is relabelled as a next step.
 */
public final class NoteDialogClickListener implements View.OnClickListener
{
    public final GoLiveFragment host;
    
    public NoteDialogClickListener(final GoLiveFragment host) {
        this.host = host;
    }
    
    public final void onClick(final View view) {
        final GoLiveFragment host = this.host;
        final InputMethodManager inputMethodManager = (InputMethodManager)host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(host.activity);
        // The feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable means the back key and outside taps do not close it. Only the two buttons
        // do, and each one also toggles the keyboard back off.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.notes_alert);
        dialog.show();
        // The keyboard is raised here and later toggled off by the cancel or send listener.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Each tap replaces host.messageInput with the new dialog's field, so the send listener
        // always reads the latest dialog.
        host.messageInput = (EditText)dialog.findViewById(R.id.edtTxtAddNote);
        final TextView cancelButton = (TextView)dialog.findViewById(R.id.notes_cancel_button);
        final TextView sendButton = (TextView)dialog.findViewById(R.id.notes_send_button);
        final TextView titleText = (TextView)dialog.findViewById(R.id.notes_text);
        final ImageView postImage = (ImageView)dialog.findViewById(R.id.notespost_image);
        final ImageView photoButton = (ImageView)dialog.findViewById(R.id.notes_photo);
        final ImageView videoButton = (ImageView)dialog.findViewById(R.id.notes_video);
        final ImageView galleryButton = (ImageView)dialog.findViewById(R.id.notes_galley);
        final RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.image_layout);
        // INVISIBLE keeps the buttons' space in the layout. The image layout below uses GONE,
        // which removes its space.
        photoButton.setVisibility(View.INVISIBLE);
        videoButton.setVisibility(View.INVISIBLE);
        galleryButton.setVisibility(View.INVISIBLE);
        layout.setVisibility(View.GONE);
        titleText.setText(host.getResources().getString(R.string.GoLive));
        sendButton.setText(host.getResources().getString(R.string.next));
        // Focus goes to the note field so that the forced keyboard types into it.
        host.messageInput.requestFocus();
        cancelButton.setOnClickListener(new NoteCancelClickListener(host, dialog));
        sendButton.setOnClickListener(new NoteSendClickListener(host, dialog));
    }
}
