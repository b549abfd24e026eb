/*
 * Binds incident reports to feed rows: a thumbnail and channel icons loaded through Glide with a
 * basic-auth header, uploader and time text, severity and status markers, and click listeners that
 * each capture the row position. Deleting runs through showDeleteConfirmation, which stores the
 * row index and report id in adapter fields before starting DeleteFeedTask. The task reads those
 * fields in its background and UI steps and then removes the row. ImageDownloadTask fetches an
 * image by URL and saves it to the gallery. Reports are identified in URLs and in openDetails by
 * their reportType value.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.media.util.MediaUtils;
import app.model.IncidentReport;
import app.service.DateFormatter;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ArrayList<IncidentReport> items;
    public final Context context;
    public static boolean flagged;
    /**
     * Overwritten on every bind, so outside openDetails it holds the most recently bound report,
     * not a user choice.
     */
    public IncidentReport selectedItem;
    public String baseUrl;
    /**
     * Set by the delete dialog and read by DeleteFeedTask to build the delete URL; together with
     * pendingPosition it must be set before the task starts.
     */
    public String incidentId;
    /**
     * Index of the row to drop once the server delete succeeds.
     */
    public int pendingPosition;
    /** set when the share item is chosen */
    public boolean sharePressed;


    public FeedAdapter(Context context, ArrayList<IncidentReport> items) {
        super();
        this.items = items;
        this.context = context;
    }

    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView videoIcon;
        public LinearLayout clickLayout;

        public LinearLayout headerLayout;

        public TextView infoText, uploaderText, timeText;
        public ImageView iconImage;
        public ImageView moreOptionsButton;
        public ImageView abuseButton;
        public ImageView severityImage;
        public ImageView indoorMapButton;
        public ImageView mapButton;
        public ImageView warningButton;
        public ImageView pinImage;

        public LinearLayout channelImages;

        public FeedViewHolder(View view) {
            super(view);
            infoText = view.findViewById(R.id.feed_info);
            uploaderText = view.findViewById(R.id.feed_uploaded_by);
            timeText = view.findViewById(R.id.feed_upload_time);
            RelativeLayout relative = view.findViewById(R.id.feed_icon_layout);
            iconImage = view.findViewById(R.id.feed_icon);
            abuseButton = view.findViewById(R.id.report_abuse);
            videoIcon = view.findViewById(R.id.videoIcon);
            moreOptionsButton = view.findViewById(R.id.more_options_feed_list);
            channelImages = view.findViewById(R.id.feed_channels_images);
            clickLayout = view.findViewById(R.id.feed_click_layout);
            headerLayout = view.findViewById(R.id.header_title_layout);
            indoorMapButton = view.findViewById(R.id.indoor_map_btn);
            mapButton = view.findViewById(R.id.map_btn);
            warningButton = view.findViewById(R.id.warning_btn);
            severityImage = view.findViewById(R.id.severity_image);
            pinImage = view.findViewById(R.id.imgPostPin);
        }

    }

    /**
     * Static helper that stores the report at position, publishes its reportType to
     * MainActivity.selectedIncidentId for the details screen, and starts DemoReportDetails. A null
     * entry starts nothing.
     */
    public static void openDetails(FeedAdapter feedAdapter, int position) {
        feedAdapter.selectedItem = feedAdapter.items.get(position);
        if (feedAdapter.selectedItem != null) {
            MainActivity.selectedIncidentId = feedAdapter.selectedItem.reportType;
            final Intent i = new Intent(feedAdapter.context, DemoReportDetails.class);
            feedAdapter.context.startActivity(i);

        }
    }

    /** Asks before deleting the report; OK deletes it on the server and drops its row. */
    public void showDeleteConfirmation(IncidentReport item) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_report_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.okTxt, (dialog, which) -> {
                    // The index is looked up when OK is pressed rather than when the dialog opens,
                    // so it reflects the list at that moment.
                    pendingPosition = items.indexOf(item);
                    incidentId = item.reportType;
                    new DeleteFeedTask().execute();
                })
                .show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {

        FeedViewHolder holder = (FeedViewHolder) holder1;

        selectedItem = items.get(position);


       // The indoor map button appears only when elevationLevel, scanCount and attempts are all
       // non-zero; any zero hides it.
       if(selectedItem.elevationLevel!=0&&selectedItem.scanCount!=0&&selectedItem.attempts!=0){
           holder.indoorMapButton.setVisibility(View.VISIBLE);
       }
       else {
           holder.indoorMapButton.setVisibility(View.GONE);
       }

        // reportId picks the severity badge: "0" hides it, "1" and "2" map to the s1 and s2
        // drawables, and any other value falls to s3.
        if (!selectedItem.reportId.equals("0")) {
            holder.severityImage.setVisibility(View.VISIBLE);
            if (selectedItem.reportId.equals("1"))
                holder.severityImage.setBackgroundResource(R.drawable.severity_s1_off);
            else if (selectedItem.reportId.equals("2"))
                holder.severityImage.setBackgroundResource(R.drawable.severity_s2_off);
            else
                holder.severityImage.setBackgroundResource(R.drawable.severity_s3_off);
        } else {
            holder.severityImage.setVisibility(View.GONE);
        }

        holder.infoText.setText(selectedItem.latitude);
        // Three cases for the uploader line: a null longitude reads as anonymous, and the literal
        // text "null" (after trimming) as unknown. Any other value is appended after the report_by
        // label with a space.
        if (selectedItem.longitude != null) {
            if (!selectedItem.longitude.trim().equals("null")) {
                holder.uploaderText.setText(context.getResources().getString(R.string.report_by) + " " + selectedItem.longitude);
            } else {
                holder.uploaderText.setText(context.getResources().getString(R.string.unknown_report));
            }
        } else {
            holder.uploaderText.setText(context.getResources().getString(R.string.report_by_anonymous));
        }

        try {
            // description is read as epoch milliseconds. A non-numeric value throws, prints its
            // trace, and leaves timeText with whatever it already showed.
            long dateInMilis = Long.parseLong(selectedItem.description);
            Date d = new Date(dateInMilis);
            String dateText = new DateFormatter().format(d.getTime());
            holder.timeText.setText(dateText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int screenSize = context.getResources().getConfiguration().screenLayout;

        // Recomputed on each bind; both thumbnail URLs below append the reportType and an endpoint
        // asking for a 250 by 250 image.
        baseUrl = UrlBuilder.concat(MediaUtils.getApiBaseUrl(context), "/incident/");

        // reportUuid "photo" (any case) loads the resize endpoint and hides the video badge. Every
        // other value is treated as video, loading the still endpoint and showing the badge.
        if (selectedItem.reportUuid.equalsIgnoreCase("photo")) {
            //load thumbnail
            String imageUrl = baseUrl + selectedItem.reportType + "/resize?height=250&width=250";

            String authToken = MediaUtils.basicAuthHeader(context);

            LazyHeaders glideHeader = new LazyHeaders.Builder()
                    .addHeader("Authorization", authToken)
                    .build();
            GlideUrl url = new GlideUrl(imageUrl, glideHeader);

            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.loading_image)
                    .error(R.drawable.loading_image)
                    .into(holder.iconImage);
            holder.videoIcon.setVisibility(View.GONE);
        } else {

            //load thumbnail
            String imageUrl = baseUrl + selectedItem.reportType + "/still?height=250&width=250";

            String authToken = MediaUtils.basicAuthHeader(context);

            LazyHeaders glideHeader = new LazyHeaders.Builder()
                    .addHeader("Authorization", authToken)
                    .build();
            GlideUrl url = new GlideUrl(imageUrl, glideHeader);

            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.loading_image)
                    .error(R.drawable.loading_image)
                    .into(holder.iconImage);

            holder.videoIcon.setVisibility(View.VISIBLE);
        }

        holder.warningButton.setVisibility(View.GONE);

        // parseBoolean is true only for the text "true" in any case, so null or any other value
        // hides the abuse button.
        if (Boolean.parseBoolean(selectedItem.channelUuid))
            holder.abuseButton.setVisibility(View.VISIBLE);
        else
            holder.abuseButton.setVisibility(View.GONE);

        holder.warningButton.setVisibility(View.GONE);

        String severity = selectedItem.severityLevel;
        // A missing status is written back to the report as "open", so the model itself changes
        // during binding.
        if (severity == null) {
            selectedItem.severityLevel = "open";
            severity = selectedItem.severityLevel;
        }

        // "open" shows a red clickable pin, "pending" a yellow clickable pin, and any other status
        // a green pin that cannot be clicked.
        if (severity.equalsIgnoreCase("open")) {
            holder.pinImage.setImageResource(R.drawable.red_marker);
            holder.pinImage.setClickable(true);
        } else if (!severity.equalsIgnoreCase("pending")) {
            holder.pinImage.setImageResource(R.drawable.green_marker);
            holder.pinImage.setClickable(false);
        } else {
            holder.pinImage.setImageResource(R.drawable.yellow_marker);
            holder.pinImage.setClickable(true);
        }


        // Rows are recycled, so icons from the previous report are cleared before this report's
        // are added.
        holder.channelImages.removeAllViews();
        // Adds one 40dp square icon per customFields entry, 10px apart. The loop index serves as
        // the view id and as the index passed to ItemToastListener.
        for (int i = 0; i < items.get(position).customFields.size(); i++) {
            int width = dpToPx(40);
            int height = dpToPx(40);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            final ImageView myImage = new ImageView(context);
            layoutParams.setMargins(0, 0, 10, 0);
            myImage.setLayoutParams(layoutParams);

            myImage.setId(i);

            String imageUrl = items.get(position).customFields.get(i).iconUrl;

            String authToken = MediaUtils.basicAuthHeader(context);

            LazyHeaders glideHeader = new LazyHeaders.Builder()
                    .addHeader("Authorization", authToken)
                    .build();
            GlideUrl url = new GlideUrl(imageUrl, glideHeader);

            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.loading_image)
                    .error(R.drawable.loading_image)
                    .into(myImage);
            holder.channelImages.addView(myImage);

            myImage.setOnClickListener(new ItemToastListener(this, position, i));
        }

        // Each listener keeps the position from this bind; DeleteFeedTask's range change makes
        // shifted rows rebind with their new positions.
        holder.headerLayout.setOnClickListener(new FeedRowClickListener(this, position));
        holder.clickLayout.setOnClickListener(new FeedRowTapListener(this, position));
        holder.iconImage.setOnClickListener(new FeedIconClickListener(this, position));
        holder.indoorMapButton.setOnClickListener(new MicelloFeedClickListener(this, position));
        holder.mapButton.setOnClickListener(new MapFeedClickListener(this, position));
        holder.moreOptionsButton.setOnClickListener(new FeedMenuClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Scales by xdpi, the horizontal physical pixels per inch, over DENSITY_DEFAULT (160), then
     * rounds. With xdpi 320, 40dp gives 40 * 2 = 80 px; with xdpi 240 it gives 60.
     */
    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = UrlBuilder.inflate(parent, R.layout.feed_list_raw, parent, false);
        return new FeedViewHolder(view);
    }


    /**
     * Downloads one image and saves it to the gallery, with a loading dialog shown from start to
     * finish. The URL is the first execute argument.
     */
    public class ImageDownloadTask extends AsyncTask<String, String, Boolean> {


        public ImageDownloadTask() {
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                String authToken = MediaUtils.basicAuthHeader(context);

                String url1 = params[0];

                LazyHeaders glideHeader = new LazyHeaders.Builder()
                        .addHeader("Authorization", authToken)
                        .build();
                GlideUrl uri = new GlideUrl(url1, glideHeader);

                // submit(250, 250).get() blocks this background thread until Glide delivers the
                // bitmap or fails with ExecutionException.
                Bitmap bitmap = Glide.with(context).asBitmap().load(uri).submit(250, 250).get();

                // The name is local time formatted yyyy-MM-dd-HH:mm:ss followed by "-FeedImage",
                // so two saves in the same second get the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'-'HH:mm:ss", Locale.getDefault());
                String timeStamp = sdf.format(new Date());

                String imageName = timeStamp + "-" + "FeedImage";

                MediaUtils.saveBitmapToGallery(bitmap, imageName, context);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // Reached only after one of the three caught exceptions; other exception types are not
            // caught here.
            return false;

        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(Boolean bitmap) {
            MediaUtils.dismissLoading();

            if (bitmap)

                Toast.makeText(context, context.getResources().getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();

            else
                Toast.makeText(context, context.getResources().getString(R.string.connection_status_conn_fail), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Deletes the report whose id is in incidentId and, on success, removes the row at
     * pendingPosition.
     */
    public class DeleteFeedTask extends AsyncTask<String, String, String> {

        public String result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(context);

        }

        @Override
        protected String doInBackground(String... params) {

            // Credentials come from SessionManager at run time and are passed to
            // NetworkClient.deleteRequest along with the URL.
            String uName = SessionManager.getInstance(context).getUsername();
            String pWord = SessionManager.getInstance(context).getPassword();

            try {

                String baseUrl = MediaUtils.getApiBaseUrl(context) + "/incident/" + incidentId;
                NetworkClient networkClient = new NetworkClient();
                result = networkClient.deleteRequest(baseUrl, uName, pWord);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes null, which onPostExecute treats as failure.
                return null;
            }

            return result;


        }

        @Override
        protected void onPostExecute(String response) {
            MediaUtils.dismissLoading();

            // Any non-null response, whatever its content, counts as success.
            if (response != null) {

                Toast.makeText(context, context.getResources().getString(R.string.feed_deleted), Toast.LENGTH_SHORT).show();
                items.remove(pendingPosition);

                notifyItemRemoved(pendingPosition);

                // Removing shifts later rows up by one while their listeners hold the old
                // positions, so the changed range from pendingPosition rebinds them. For example,
                // deleting row 2 of 5 leaves 4 items and rebinds rows from 2 onward.
                notifyItemRangeChanged(pendingPosition, items.size());

            } else {
                MediaUtils.createMessageDialog(context.getString(R.string.unable_to_delete_feed), context).show();
            }
        }

    }

}
