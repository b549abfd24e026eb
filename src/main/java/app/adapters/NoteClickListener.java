/*
 * Handles a tap on a note's image. It records the tapped note on the adapter, then acts on the
 * note's media type. A pdf note is downloaded through the adapter's download task, and a note with
 * no media type opens the photo screen. Any other media type does nothing.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import app.service.ApiConstants;
import app.service.SessionManager;
import com.calvivex.app.Feeds.FeedIconScreen;

public class NoteClickListener implements View.OnClickListener {

    public final NotesAdapter adapter ;
    /**
     * Position captured at bind time; it indexes adapter.notes when the tap happens.
     */
    public final int position;

    public NoteClickListener(NotesAdapter adapter, int pos) {

        super();
        this.adapter = adapter;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {

        adapter.selectedNote = adapter.notes.get(position);

        if (adapter.selectedNote.mediaType != null) {
            if (adapter.selectedNote.mediaType.equalsIgnoreCase("pdf")) {
                String savedHost = SessionManager.getInstance(adapter.context).getHost();
                final String host = savedHost == null || savedHost.isEmpty() ?
                        ApiConstants.DEFAULT_BASE_URL : "https://" + savedHost;

                final String uri = host + "/api/web/notes/medianote/" + adapter.selectedNote.photoId;

                String name = adapter.selectedNote.fileName;
                // Passes the URL and the file name in that order, as params[0] and params[1],
                // which is how doInBackground reads them.
                adapter.new PdfDownloadTask().execute(uri, name);
            }
        } else {
            // An empty photoId falls back to fallbackId, the same choice onBindViewHolder makes
            // for the thumbnail.
            adapter.iconName = adapter.selectedNote.photoId.isEmpty()? adapter.selectedNote.fallbackId : adapter.selectedNote.photoId;
            Intent feedIntent = new Intent(adapter.context, FeedIconScreen.class);
            feedIntent.putExtra("feed_type", "photo");
            feedIntent.putExtra("feed_icon", adapter.iconName);
            adapter.context.startActivity(feedIntent);
        }
    }
}
