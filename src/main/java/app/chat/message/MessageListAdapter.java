/*
 * Backs the chat ListView with two kinds of rows. Chat messages are drawn on the right for the
 * signed-in user and on the left for others; one-line status rows carry notices such as joins or
 * leaves. setMessages rebuilds the rows from a channel's messages, while addItem appends a status
 * row and records its position in statusPositions, which drives the view type. Image attachments
 * are looked up in ImageCache by media sid and downloaded through ImageLoadTask when absent. Long
 * presses open edit and delete dialogs that chain through the listener classes to
 * EditMessageConfirmListener and DeleteMessageConfirmListener, which reload this adapter.
 */
package app.chat.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.media.util.MediaUtils;
import app.service.SessionManager;

import com.twilio.chat.Message;
import com.calvivex.app.CustomViews.LoadImageWithPinZoom;
import com.calvivex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

public class MessageListAdapter extends BaseAdapter {

    public final ListView listView;
    public LayoutInflater inflater;
    /**
     * Rows in display order; the same positions index both this list and statusPositions.
     */
    public List<ChatItem> items;
    public Activity activity;
    /**
     * Positions in items that hold status rows. getItemViewType and getView use it to pick the
     * status layout, and setMessages clears it.
     */
    public TreeSet<Integer> statusPositions = new TreeSet<>();

    /**
     * The channel messages last passed to setMessages. The edit and delete listeners iterate over
     * it by sid, so it must be set before those dialogs are used.
     */
    public List<Message> messages;

    /**
     * Scratch position shared with the edit and delete listeners: they count it up while searching
     * messages and read it later to choose where to scroll.
     */
    public int messageIndex = 0;

    /**
     * Needs a live activity for the inflater, resources and session lookups. It also makes sure an
     * image cache folder exists.
     */
    public MessageListAdapter(Activity activity, ListView listView) {
        inflater = activity.getLayoutInflater();
        items = new ArrayList<>();
        this.activity = activity;
        this.listView = listView;
        Context context = activity.getApplicationContext();
        // The maps, size and thread pool created here are not kept.
        Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
        long maxCacheSize = Runtime.getRuntime().maxMemory() / 4L;
        Collections.synchronizedMap(new WeakHashMap<>());
        File cacheDir;
        // The compared string is the value of Environment.MEDIA_MOUNTED. The folder on external
        // storage is used only when that storage is mounted; otherwise the app's internal cache
        // directory is used.
        if (Environment.getExternalStorageState().equals("mounted")) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "TTImages_cache");
        } else {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            // mkdirs also creates any missing parent folders.
            cacheDir.mkdirs();
        }
        Executors.newFixedThreadPool(5);
    }

    /**
     * Replaces every row with a ChatMessage wrapper, one per message in list order. Status rows
     * added earlier are dropped because items is rebuilt and statusPositions is cleared, and
     * notifyDataSetChanged makes the ListView redraw.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        items = new ArrayList<>();
        for (Message message : messages) {
            items.add(new ChatMessage(message));
        }
        statusPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever setMessages replaces the list.
        return (long) i;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts, 0 for chat messages and 1 for status rows, so getItemViewType
        // must stay within 0 to 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: after three messages and one addItem call, statusPositions is {3}, so position
        // 3 is type 1 and positions 0 to 2 are type 0.
        return statusPositions.contains(Integer.valueOf(position)) ? 1 : 0;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and filled from items.get(position). Status
        // positions get the status layout with only the body text.
        View itemView = null;
        boolean isStatusPosition = statusPositions.contains(Integer.valueOf(position));
        if (!isStatusPosition) {
            itemView = inflater.inflate(R.layout.message_chat, parent, false);
            final ChatItem item = items.get(position);

            LinearLayout textViewMessageLayout = itemView.findViewById(R.id.textViewMessageLayout);
            LinearLayout rightsideView = itemView.findViewById(R.id.rightsideView);
            LinearLayout leftsideView = itemView.findViewById(R.id.leftsideView);

            TextView textViewMessage_left = itemView.findViewById(R.id.textViewMessage_left);
            TextView textViewAuthor_left = itemView.findViewById(R.id.textViewAuthor_left);
            TextView textViewDate_left = itemView.findViewById(R.id.textViewDate_left);
            ImageView imageView_left = itemView.findViewById(R.id.media_chat_image_left);


            TextView textViewMessage_right = itemView.findViewById(R.id.textViewMessage_right);
            TextView textViewAuthor_right = itemView.findViewById(R.id.textViewAuthor_right);
            TextView textViewDate_right = itemView.findViewById(R.id.textViewDate_right);
            ImageView imageView_right = itemView.findViewById(R.id.media_chat_image_right);

            // The side is chosen by comparing the row's author with the session username; only an
            // exact match is drawn on the right.
            Boolean isMyMessage = item.getAuthor().equals(SessionManager.getInstance(activity).getUsername());

            if (isMyMessage) {
                rightsideView.setVisibility(LinearLayout.VISIBLE);
                leftsideView.setVisibility(LinearLayout.GONE);
                textViewAuthor_right.setText(item.getAuthor());
                textViewDate_right.setText(MediaUtils.formatTimestamp(item.getTimestamp()));
                imageView_right.setOnClickListener(new MediaClickListener(this, item));
                // A null body marks a media message: the text is hidden and the image is shown.
                // Only image/jpeg media gets a bitmap, either from the cache or from a download
                // started here.
                if (item.getBody() == null) {
                    textViewMessage_right.setVisibility(TextView.GONE);
                    imageView_right.setVisibility(ImageView.VISIBLE);

                    Message.Media media = item.getMedia();
                    String type = media.getType();
                    String sid = media.getSid();


                    if (type.contentEquals("image/jpeg")) {
                        Bitmap bitmap = null;
                        bitmap = ImageCache.getCachedBitmap(sid);
                        if (bitmap == null) {
                            // The bitmap reaches this ImageView through
                            // ImageDownloadStatusListener once the download succeeds, not through
                            // the task's return value.
                            new ImageLoadTask(imageView_right, media, null).execute(sid);
                        } else {
                            imageView_right.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    imageView_right.setVisibility(ImageView.GONE);
                    textViewMessage_right.setVisibility(TextView.VISIBLE);
                    textViewMessage_right.setText(item.getBody());
                }
            } else {
                rightsideView.setVisibility(LinearLayout.GONE);
                leftsideView.setVisibility(LinearLayout.VISIBLE);
                textViewAuthor_left.setText(item.getAuthor());
                textViewDate_left.setText(MediaUtils.formatTimestamp(item.getTimestamp()));
                // This repeats the check in MediaClickListener inline: only an image/jpeg
                // attachment opens the viewer.
                imageView_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Message.Media media = item.getMedia();
                        String type = media.getType();
                        String sid = media.getSid();

                        if (type.contentEquals("image/jpeg")) {
                            showImage(sid);
                        }
                    }
                });
                if (item.getBody() == null) {
                    textViewMessage_left.setVisibility(TextView.GONE);
                    imageView_left.setVisibility(ImageView.VISIBLE);

                    Message.Media media = item.getMedia();
                    String type = media.getType();
                    String sid = media.getSid();

                    if (type.contentEquals("image/jpeg")) {
                        Bitmap bitmap = null;
                        bitmap = ImageCache.getCachedBitmap(sid);
                        if (bitmap == null) {
                            new ImageLoadTask(imageView_left, media, null).execute(sid);
                        } else {
                            imageView_left.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    imageView_left.setVisibility(ImageView.GONE);
                    textViewMessage_left.setVisibility(TextView.VISIBLE);
                    textViewMessage_left.setText(item.getBody());
                }
            }
            // Both image views and the text bubble get long-press menus. Each listener checks the
            // author again, so dialogs appear only for the signed-in user's own messages.
            imageView_right.setOnLongClickListener(new MessageDeleteLongClickListener(this, item));
            imageView_left.setOnLongClickListener(new MediaDeleteLongClickListener(this, item));
            textViewMessageLayout.setOnLongClickListener(new MessageMenuLongClickListener(this, item));
        } else {
            itemView = inflater.inflate(R.layout.status_message, parent, false);
            ChatItem chatItem = items.get(position);
            ((TextView) itemView.findViewById(R.id.textViewStatusMessage)).setText(chatItem.getBody());
        }

        return itemView;
    }

    /**
     * Opens LoadImageWithPinZoom with the sid as the "sid" extra, but only once the bitmap is in
     * ImageCache. Before the download finishes, the user gets a "File Loading..." toast and
     * nothing opens.
     */
    public final void showImage(String sid) {
        Intent intent;
        if (ImageCache.getCachedBitmap(sid) != null) {
            intent = new Intent(activity, LoadImageWithPinZoom.class);
            intent.putExtra("sid", sid);
            activity.startActivity(intent);
            return;
        }
        Toast.makeText(activity, "File Loading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends a status row after every existing row and records its index. With 5 rows already
     * present, the new row gets position 5 and statusPositions gains 5.
     */
    public void addItem(PlainMessage chatItem) {
        items.add(chatItem);
        int statusPosition = items.size() - 1;
        statusPositions.add(Integer.valueOf(statusPosition));
        notifyDataSetChanged();
    }

    /**
     * Starts a media download from a background thread. The bytes go into an in-memory stream, and
     * ImageDownloadStatusListener decodes them into imageView when the SDK reports success.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Object> {
        public ImageView imageView;
        public Message.Media media;

        public ImageLoadTask(ImageView imageView, Message.Media media, EmptyStatusListener emptyStatusListener) {
            new WeakReference(imageView);
            this.imageView = imageView;
            this.media = media;
        }

        @Override
        public Object doInBackground(String... params) {
            // One stream per download, shared with the status listener, which reads it only after
            // success.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            media.download(os, new ImageDownloadStatusListener(this, os), new ImageDownloadProgressListener(this));
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            Bitmap bitmap = (Bitmap) o;
        }
    }

    /**
     * Long-press menu for a message's text bubble. For the author's own message it shows Edit,
     * Delete and Cancel buttons; Edit and Delete are handled by the nested listener classes below.
     */
    public class MessageMenuLongClickListener implements View.OnLongClickListener {
        public final MessageListAdapter adapter;
        public final ChatItem item;

        public MessageMenuLongClickListener(MessageListAdapter adapter, ChatItem item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public boolean onLongClick(View view) {
            if (item.getAuthor().equals(SessionManager.getInstance(adapter.activity).getUsername())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                String string = adapter.activity.getResources().getString(R.string.app_name);
                builder.setTitle(string);
                String edit=adapter.activity.getResources().getString(R.string.action_edit);
                builder.setPositiveButton(edit, new EditMessageOnClickListener(this));
                builder.setCancelable(true);
                String delete=adapter.activity.getResources().getString(R.string.delete);
                builder.setNegativeButton(delete, new DeleteMessageOnClickListener(this));
                String cancel =adapter.activity.getResources().getString(R.string.cancel);
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() also fires any cancel listener on the dialog before dismissing
                        // it; none is set on this builder.
                        dialogInterface.cancel();
                    }
                };
                builder.setNeutralButton(cancel, cancelListener);
                builder.create().show();
            }
            return false;
        }

        /**
         * Delete button: closes the menu and opens the confirmation from showDeleteDialog, whose
         * OK button removes the message.
         */
        public class DeleteMessageOnClickListener implements DialogInterface.OnClickListener {
            public final MessageMenuLongClickListener menu;

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showDeleteDialog(menu.adapter, menu.item);
            }

            public DeleteMessageOnClickListener(MessageMenuLongClickListener messageMenuLongClickListener) {
                this.menu = messageMenuLongClickListener;
            }
        }

        /**
         * Edit button: replaces the menu with a custom dialog holding an EditText, prefilled with
         * the current body and with the cursor at the end. Its yes button saves through
         * EditMessageConfirmListener, and its no button closes it.
         */
        public class EditMessageOnClickListener implements DialogInterface.OnClickListener {
            public final MessageMenuLongClickListener menu;

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                MessageListAdapter adapter = menu.adapter;
                ChatItem item = menu.item;
                View editTextView = LayoutInflater.from(adapter.activity).inflate(R.layout.custom_dialog, null);
                // The dialog is created before its buttons get listeners so that those listeners
                // can dismiss this exact instance.
                AlertDialog dialog = new AlertDialog.Builder(adapter.activity).create();
                dialog.setView(editTextView);
                EditText editText = (EditText) editTextView.findViewById(R.id.edittxt_dia);
                editText.setVisibility(EditText.VISIBLE);
                editText.setText(item.getBody());
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
                TextView  textView = (TextView) editTextView.findViewById(R.id.txt_dia);
                textView.setText(adapter.activity.getResources().getString(R.string.app_name));
                View positiveButton = editTextView.findViewById(R.id.btn_yes);
                positiveButton.setOnClickListener(new EditMessageConfirmListener(adapter, editText, dialog, item));
                View negativeButton = editTextView.findViewById(R.id.btn_no);
                negativeButton.setOnClickListener(new CancelEditListener(adapter, dialog));
                dialog.show();
            }

            public EditMessageOnClickListener(MessageMenuLongClickListener messageMenuLongClickListener) {
                this.menu = messageMenuLongClickListener;
            }
        }
    }

    /**
     * Final confirmation before removal, reached from all three delete paths. OK runs
     * DeleteMessageConfirmListener; Cancel or the back key just closes the dialog.
     */
    public static void showDeleteDialog(MessageListAdapter adapter, ChatItem message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        String app_name=adapter.activity.getResources().getString(R.string.app_name);
        builder.setTitle(app_name);
        String delete_account=adapter.activity.getResources().getString(R.string.title_delete_account);
        builder.setMessage(delete_account);
        String okText=adapter.activity.getResources().getString(R.string.okTxt);
        builder.setPositiveButton(okText, new DeleteMessageConfirmListener(adapter, message));
        builder.setCancelable(true);
        String cancel=adapter.activity.getResources().getString(R.string.cancel);
        builder.setNegativeButton(cancel, new DismissDialogListener(adapter));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
