/*
 * Opens the note dialog for a go-live request. It first clears the fragment's mention state: the
 * query buffer, the four mention lists, the joined member uuid and the display name. It then shows
 * a dialog that only its buttons can close, forces the soft keyboard up and hides the photo, video
 * and gallery controls. The dialog's EditText is stored on the fragment and gets mentionWatcher
 * attached. Cancel goes to ClearNotesClickListener and send goes to SubmitUsersClickListener, and
 * both share the same fragment and dialog.
 */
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

public final class AddNoteClickListener implements View.OnClickListener {

    public final GoLiveFragment fragment;

    public AddNoteClickListener(GoLiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        GoLiveFragment goLiveFragment = fragment;
        // This is the same reset ClearNotesClickListener does, so each dialog starts with empty
        // mention lists that UserSelectListener then fills in step.
        goLiveFragment.isRequestInProgress = false;
        goLiveFragment.mentionQuery.setLength(0);
        goLiveFragment.mentionUuids.clear();
        goLiveFragment.mentionNames.clear();
        goLiveFragment.mentionEmails.clear();
        goLiveFragment.mentionLabels.clear();
        goLiveFragment.memberUuid = null;
        goLiveFragment.memberDisplayName = null;

        InputMethodManager mImm = (InputMethodManager) goLiveFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        Dialog dialog = new Dialog(goLiveFragment.activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches can't close it, so cancel and send are the only exits, and each
        // one clears or uses the mention state.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.notes_alert);
        dialog.show();
        // The keyboard is shown as soon as the dialog appears. Both button listeners call
        // toggleKeyboard before the dialog closes.
        mImm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Stored on the fragment so that UserSelectListener and SubmitUsersClickListener read and
        // rewrite this same field.
        goLiveFragment.messageInput = (EditText) dialog.findViewById(R.id.edtTxtAddNote);
        TextView cancel = (TextView) dialog.findViewById(R.id.notes_cancel_button);
        TextView send = (TextView) dialog.findViewById(R.id.notes_send_button);
        TextView notesText = (TextView) dialog.findViewById(R.id.notes_text);
        ImageView notes_image = (ImageView) dialog.findViewById(R.id.notespost_image);

        ImageView notesPhoto = (ImageView) dialog.findViewById(R.id.notes_photo);
        ImageView notesVideo = (ImageView) dialog.findViewById(R.id.notes_video);
        ImageView notesGallery = (ImageView) dialog.findViewById(R.id.notes_galley);
        RelativeLayout imagelayout = (RelativeLayout) dialog.findViewById(R.id.image_layout);

        // Only text can be entered here: the media buttons stay invisible and the image area takes
        // no space.
        notesPhoto.setVisibility(View.INVISIBLE);
        notesVideo.setVisibility(View.INVISIBLE);
        notesGallery.setVisibility(View.INVISIBLE);
        imagelayout.setVisibility(View.GONE);
        notesText.setText(goLiveFragment.getResources().getString(R.string.SendGoLiveRequest));

        goLiveFragment.messageInput.requestFocus();
        // The watcher is attached after focus is requested. UserSelectListener detaches and
        // reattaches it around its own setText.
        goLiveFragment.messageInput.addTextChangedListener(goLiveFragment.mentionWatcher);
        cancel.setOnClickListener(new ClearNotesClickListener(fragment,dialog));
        send.setOnClickListener(new SubmitUsersClickListener(fragment,dialog));
    }
}
