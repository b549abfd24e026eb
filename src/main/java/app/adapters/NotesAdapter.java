/*
 * Lists incident notes in a RecyclerView; each row shows reporter, description, a date built from
 * the note's timestamp, and a thumbnail. A pdf note shows an attachment drawable, and a note with
 * no media type loads a JPEG from the API with an Authorization header. Taps on the image go to
 * NoteClickListener, which runs PdfDownloadTask for PDFs. That task saves the file in app storage
 * behind a loading dialog, then hands it to a PDF viewer. selectedNote, iconName and pdfFile are
 * shared fields, written by binding, by clicks and by the task.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import app.chat.AppConstants;
import app.media.util.MediaUtils;
import app.model.IncidentNote;
import app.service.SessionManager;
import com.calvivex.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {

    /**
     * Copy of the notes taken at construction; it stays empty when null is passed.
     */
    public final ArrayList<IncidentNote> allNotes;
    /**
     * The caller's list, kept by reference; rows and clicks both index into it.
     */
    public ArrayList<IncidentNote> notes = null;
    public Context context;
    public IncidentNote selectedNote;
    public File pdfFile;
    public String iconName ;

    public NotesAdapter(Context context, ArrayList<IncidentNote> notes) {

        super();
        this.notes = notes;
        this.context = context;
        allNotes = new ArrayList<>();

        if (notes != null)
            allNotes.addAll(notes);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_raw_item, parent, false);

        return new NoteViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, final int position) {

        NoteViewHolder notesHolder = holder;
        // This is overwritten on every bind, so afterwards it holds the last row bound;
        // NoteClickListener sets it again on a tap.
        selectedNote = notes.get(position);
        notesHolder.reportedByView.setText(selectedNote.reportedBy);
        notesHolder.descriptionView.setText(selectedNote.description);

        // Appending "000" turns seconds into milliseconds, so 42 becomes "42000". The double is
        // compared with its long cast, so a date is set only when the result is whole. Text such
        // as 12.5 gives 12.5000, which casts to 12, so the date view is left unchanged.
        double returndouble = Double.parseDouble(String.valueOf(selectedNote.timestamp) + "000");
        long returnlong = (long) returndouble;
        if (returnlong == returndouble) {
            String date = AppConstants.formatDate( returnlong);
            String time = AppConstants.formatTime(returnlong);
            notesHolder.dateView.setText(date + " " + time);
        }
        iconName = selectedNote.photoId.isEmpty()? selectedNote.fallbackId : selectedNote.photoId;
        // The thumbnail URL uses photoId, or fallbackId when photoId is empty.
        final String imageUri = MediaUtils.getApiBaseUrl(context) + "/incident/" + iconName + "/jpeg/";

        if (selectedNote.mediaType != null){
            if(selectedNote.mediaType.equalsIgnoreCase("pdf")){
                // load the attachment icon, keyed by app version and night mode
                Integer attachmentIconId = context.getResources().getIdentifier("attachment_icon", "drawable", context.getPackageName());
                // The id comes from a lookup by name, which yields 0 when no drawable has that
                // name.
                Glide.with(context).load(attachmentIconId).into(notesHolder.imageView);
            }
        } else {

            String auth = MediaUtils.basicAuthHeader(context);

            LazyHeaders mediaAuth = new LazyHeaders.Builder().addHeader("Authorization", auth).build();

            GlideUrl imageUrlWithAuth = new GlideUrl(imageUri, mediaAuth);

            Glide.with(context).load(imageUrlWithAuth).placeholder(R.drawable.loading_image).error(R.drawable.loading_image)
                    .into(notesHolder.imageView);
        }

        // The map button shows only for notes with an attachment. Both branches set it because
        // holders are reused.
        if (selectedNote.attachment != null)
            notesHolder.mapButton.setVisibility(View.VISIBLE);
        else
            notesHolder.mapButton.setVisibility(View.GONE);

        notesHolder.mapButton.setOnClickListener(new MapButtonClickListener(this, position));

        // Each bind creates new listeners tied to this row's position.
        notesHolder.imageView.setOnClickListener(new NoteClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {

        public TextView reportedByView;
        public TextView dateView;
        public TextView descriptionView;
        public ImageView imageView;
        public Button mapButton;

        public NoteViewHolder(View view) {
            super(view);

            this.reportedByView = (TextView) view.findViewById(R.id.notes_reportedby);
            this.dateView = (TextView) view.findViewById(R.id.notes_date);
            this.descriptionView = (TextView) view.findViewById(R.id.notes_description);
            this.imageView = (ImageView) view.findViewById(R.id.notes_image);
            this.mapButton = (Button) view.findViewById(R.id.notes_map);
        }
    }

    /**
     * Runs with (url, fileName). It shows the dialog on the UI thread, downloads in the
     * background, then opens the result back on the UI thread.
     */
    public class PdfDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {

            String url = params[0];
            String name = params[1];
            // The file sits in the app's private files directory under the given name. An existing
            // file of that name is truncated once the output stream opens.
            pdfFile = new File(context.getFileStreamPath(name).getPath());
            try {
                pdfFile.createNewFile();
            } catch (IOException e0) {
                e0.printStackTrace();
            }

            String email = SessionManager.getInstance(context).getUserEmail();
            String password = SessionManager.getInstance(context).getPassword();

            String authenticate = email + ":" + password;
            byte[] encodeAuth = authenticate.getBytes();
            // Basic credentials are built from the stored email and password. NO_WRAP keeps the
            // Base64 text free of line breaks, so the header stays on one line.
            String authHeader = "Basic " + Base64.encodeToString(encodeAuth, Base64.NO_WRAP);

            try {

                URL pdfURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) pdfURL.openConnection();
                connection.setRequestProperty("Authorization", authHeader);
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                int fileLength = connection.getContentLength();
                // open the output file
                FileOutputStream fos = new FileOutputStream(pdfFile);
                // now attempt to pull the file locally
                byte data[] = new byte[1024 * 1024];
                int count;
                // Reads up to 1 MB at a time until end of stream, and writes only the count
                // actually read each time.
                while ((count = inputStream.read(data)) > 0) {
                    fos.write(data, 0, count);
                }

                fos.close();

                int responseCode = connection.getResponseCode();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog from onPreExecute is closed whether or not the download succeeded.
            MediaUtils.dismissLoading();

            // Download errors above are only printed; a failed request leaves the file empty, and
            // nothing opens.
            if (pdfFile.length() > 0) {
                // The app's FileProvider hands the private file to the viewer as a content URI.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Gives the viewer app temporary read access to the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(path, "application/pdf");
                // If no installed app can show PDFs, the exception is caught and nothing opens.
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts.
            MediaUtils.showLoadingDialog(context);
        }
    }
}
