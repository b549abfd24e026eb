/*
 * Opens NoteDetailonMap for the note at the stored position, passing its latitude and longitude
 * strings as extras. The note is also saved as the adapter's selectedNote, which stays set after
 * the tap.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.NoteDetailonMap;

public class MapButtonClickListener implements View.OnClickListener {
    public final NotesAdapter adapter;
    public final int position;

    public MapButtonClickListener(NotesAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        NotesAdapter owner = this.adapter;
        // Read at click time from the adapter's current notes list, so the position must still be
        // in range.
        owner.selectedNote = owner.notes.get(this.position);
        String latitude = this.adapter.selectedNote.latitude;
        String longitude = this.adapter.selectedNote.longitude;
        Intent intent = new Intent(this.adapter.context, NoteDetailonMap.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        this.adapter.context.startActivity(intent);
    }
}
