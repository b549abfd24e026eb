/*
 * An Android screen that lists the incidents uploaded by one user, filtered by the incident state
 * kept in SessionManager's map state and fetched a page at a time. onCreate reads the user's uuid,
 * wires the views and calls loadIncidents, which builds a relative URL either from the map state
 * or from the stored continuation. fetchFeed runs LoadIncidentsTask, whose background step
 * performs an authenticated GET; its UI-thread step hands the parsed JSON to parseIncidents, which
 * fills the shared incidents list and refreshes the adapter. The scroll listener, the
 * pull-to-refresh handler and the filter dialog all drive paging through the shared nextPage and
 * loading fields.
 */
package com.calvivex.app.Feeds;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.R;

import app.adapters.FeedAdapter;
import app.chat.AppConstants;
import app.feed.listeners.RefreshIncidentsRunnable;
import app.feed.listeners.StateFilterDialogListener;
import app.model.ChannelItem;
import app.model.IncidentNote;
import app.model.IncidentReport;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;
import app.media.util.MediaUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also holds the feed state as public fields, which the static parser, the scroll
 * listener, the refresh handler and the AsyncTask all read and write directly.
 */
public class ShowPublicUserIncidents extends AppCompatActivity
{
    public Context context;
    /**
     * Uuid of the user whose incidents are shown; every first-page URL sends it as the
     * filteruserid parameter.
     */
    public String userUuid;
    public RecyclerView feedList;
    public FeedAdapter incidentAdapter;
    public ImageView feedTypeIcon;
    /**
     * Count reported in the response's detail.total; a value of zero selects the no-feeds toast
     * instead of parsing entries.
     */
    public int totalIncidents;
    /**
     * Continuation taken from the response's "more" key; null means the next load starts again at
     * the first page and replaces the list rather than appending to it.
     */
    public String nextPage = null;
    /**
     * Backing list shared with FeedAdapter, so it is changed in place and the adapter is notified
     * instead of replacing the list.
     */
    public ArrayList<IncidentReport> incidents = new ArrayList<IncidentReport>();
    public static final int defaultIndex = 0;
    /**
     * Last response parsed by LoadIncidentsTask.
     */
    public JSONObject response;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Set by loadIncidents and cleared by parseIncidents once a page is handled; the scroll
     * listener requests no new page while it is true, which keeps one scroll gesture from starting
     * several requests.
     */
    public boolean loading = false;
    /**
     * Checked item in the state filter dialog; it is set from the map state each time the dialog
     * opens.
     */
    public int feedTypeIndex = defaultIndex;



    /**
     * Turns one feed response into IncidentReport objects and shows them. A page reached through
     * nextPage is appended; a first page first empties the list. Optional keys fall back to
     * defaults, but an entry missing a required key ("description", "location", "channels",
     * "notes") throws, and the outer catch then drops the rest of the page and shows the
     * unable-to-load dialog. A null result only stops the refresh spinner.
     */
    public static void parseIncidents(ShowPublicUserIncidents activity, JSONObject result)
    {

        // The spinner stops first so it is cleared even when the result is null or parsing fails.
        activity.swipeRefresh.setRefreshing(false);
        if (result != null)
        {
            try
            {
                // nextPage is still the value that produced this request here, because the new
                // continuation is read only further down; null therefore means this response is a
                // first page.
                if (activity.nextPage == null)
                {
                    if (!activity.incidents.isEmpty())
                    {
                        activity.incidents.clear();
                    }
                }
                JSONObject resultDetail = result.getJSONObject("detail");
                // Both "detail" and its "total" are required; a missing key throws and lands in
                // the outer catch.
                activity.totalIncidents = resultDetail.getInt("total");

                if(activity.totalIncidents > 0) {
                    JSONArray incidentList = resultDetail.getJSONArray("incidents");
                    // Without "more", nextPage returns to null, which stops the scroll listener
                    // from asking for further pages.
                    if (resultDetail.has("more")) {
                        activity.nextPage = resultDetail.getString("more");
                    } else {
                        activity.nextPage = null;
                    }

                    if (incidentList != null) {
                        for (int i = 0; i < incidentList.length(); i++) {
                            String uploadedBy = null;
                            String uploadedByDisplayName = null;
                            String abuseReported = "false";
                            String uploadedTimestamp;
                            String lat = null;
                            String timestamp;
                            String lng = null;
                            String severityLevel = "0";

                            JSONObject onePost = incidentList.getJSONObject(i);
                            boolean isRatingGivenByUser = false;

                            // type and uuid are each read inside their own try so a bad value
                            // leaves them null instead of failing the whole entry.
                            String type = null;
                            if (onePost.has("type")) {
                                try {
                                    type = onePost.getString("type");
                                } catch (Exception ex) {
                                    // keep the default value
                                }
                            }
                            String uuid = null;
                            if (onePost.has("uuid")) {
                                try {
                                    uuid = onePost.getString("uuid");
                                } catch (Exception ex) {
                                    // keep the default value
                                }
                            }
                            // communityid arrives as a string and is parsed to an int; for example
                            // "12" gives 12, while a non-numeric value leaves 0.
                            int commId = 0;
                            if(onePost.has("communityid"))
                            {
                                try {
                                    String communityId = onePost.getString("communityid");
                                    commId = Integer.parseInt(communityId);
                                }catch (Exception ex)
                                {
                                    // keep the default value
                                }
                            }

                            int drawingid = 0;
                            if(onePost.has("drawingid"))
                            {
                                try {
                                    drawingid = onePost.getInt("drawingid");
                                }catch (Exception ex)
                                {
                                    // keep the default value
                                }
                            }

                            int levelid = 0;
                            if(onePost.has("levelid"))
                            {
                                try {
                                    levelid = onePost.getInt("levelid");
                                }catch (Exception ex)
                                {
                                    // keep the default value
                                }
                            }

                            // Unlike the fields above, these optional strings are read without a
                            // local try, so a failing read aborts the page through the outer
                            // catch.
                            if(onePost.has("severitylevel"))
                            {
                                severityLevel = onePost.getString("severitylevel");
                            }

                            String state = null;
                            if(onePost.has("incidentState"))
                            {
                                state = onePost.getString("incidentState");
                            }
                            String clearedBy = null;
                            if(onePost.has("incidentClearedBy"))
                            {
                                clearedBy = onePost.getString("incidentClearedBy");
                            }
                            String clearedTimestamp = null;
                            if(onePost.has("incidentClearedTimeStamp"))
                            {
                                clearedTimestamp = onePost.getString("incidentClearedTimeStamp");
                            }

                            // description has no has() guard and is required for every entry.
                            String description = onePost.getString("description");
                            if (onePost.has("uploadedBy")) {
                                uploadedBy = onePost.getString("uploadedBy");
                            }
                            if (onePost.has("uploadedByDisplayName")) {
                                uploadedByDisplayName = onePost.getString("uploadedByDisplayName");
                            }
                            if (onePost.has("abuseReported")) {
                                abuseReported = onePost.getString("abuseReported");
                            }
                            if (onePost.has("CustomFields")) {
                                onePost.getString("CustomFields");
                            }
                            if (onePost.has("uploadedTimestamp")) {
                                // Appending "000" turns a seconds value into milliseconds in
                                // string form, for example 1234 becomes "1234000".
                                uploadedTimestamp = String.valueOf(onePost.getLong("uploadedTimestamp")) + "000";
                            } else {
                                // Without the key, the current time divided by 1000 is used, in
                                // string form.
                                uploadedTimestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                            }
                            if (onePost.has("timestamp")) {
                                timestamp = String.valueOf(onePost.getLong("timestamp")) + "000";
                            } else {
                                timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                            }
                            // getJSONObject throws when "location" is missing, so the null check
                            // below only guards the value it returns; both "loc" and its lat and
                            // lng are required once location is present.
                            JSONObject location = onePost.getJSONObject("location");

                            if (location != null) {
                                JSONObject loc = location.getJSONObject("loc");
                                if (loc != null) {
                                    lat = loc.getString("lat");
                                    lng = loc.getString("lng");
                                }
                            }

                            int noOfRatings = 0;
                            // Ratings is an object keyed by user uuid: its key count is the number
                            // of ratings, and the signed-in user's uuid being a key marks the
                            // incident as already rated by them. A non-object value is logged and
                            // leaves zero ratings.
                            if (onePost.has("ratings"))
                            {
                                JSONObject ratings = null;
                                try {
                                    ratings = onePost.getJSONObject("ratings");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (ratings != null)
                                {
                                    noOfRatings = ratings.length();
                                    isRatingGivenByUser = ratings.has(SessionManager.getInstance(activity.context).getUserUuid());
                                }
                            }

                            // "channels" is required; each element must carry uuid, name,
                            // description and channelPicture, while the remaining channel keys are
                            // optional.
                            JSONArray channelsArray = onePost.getJSONArray("channels");
                            ArrayList<ChannelItem> channels = null;
                            if (channelsArray != null)
                            {
                                channels = new ArrayList<ChannelItem>();
                                for (int j = 0; j < channelsArray.length(); j++)
                                {
                                    JSONObject channel = channelsArray.getJSONObject(j);
                                    String cid = channel.getString("uuid");
                                    String cname = channel.getString("name");
                                    String cdesc = channel.getString("description");
                                    String channelPicture = channel.getString("channelPicture");
                                    String owner = null;
                                    // The picture URL is the API base, then "/picture/", then the
                                    // channelPicture value.
                                    String imagePath = MediaUtils.getApiBaseUrl(activity.context) + "/picture/";
                                    boolean calvivexChannel = false ;
                                    boolean privateChannel = false;
                                    boolean secretChannel = false;
                                    boolean massaged = false;
                                    boolean isNotificationMuted = true;
                                    if (channel.has("owner")) {
                                        owner = channel.getString("owner");
                                    }
                                    if (channel.has("calvivexChannel")) {
                                        // These flags are stored as strings and parsed with
                                        // Boolean.parseBoolean, so any text other than "true"
                                        // (ignoring case) gives false.
                                        calvivexChannel = Boolean.parseBoolean(channel.getString("calvivexChannel"));
                                    }

                                    if (channel.has("privateChannel")) {
                                        privateChannel = Boolean.parseBoolean(channel.getString("privateChannel"));
                                    }

                                    if (channel.has("secretChannel")) {
                                        secretChannel = Boolean.parseBoolean(channel.getString("secretChannel"));
                                    }

                                    if (channel.has("massaged")) {
                                        massaged = Boolean.parseBoolean(channel.getString("massaged"));
                                    }
                                    try {
                                        // isNotificationMuted takes the "notifications" boolean
                                        // when present and defaults to true when the key is
                                        // missing or does not hold a boolean.
                                        isNotificationMuted = channel.has("notifications") ? channel.getBoolean("notifications") : true;
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                        isNotificationMuted = true;
                                    }

                                    if (channelPicture != null) {
                                        imagePath += channelPicture;
                                    }

                                    channels.add(new ChannelItem(cname, cdesc, imagePath, cid, owner,
                                            calvivexChannel, privateChannel, secretChannel, massaged, isNotificationMuted));
                                }
                            }

                            ArrayList<IncidentNote> incidentNotes = null;
                            // "notes" is required; its note array is read only when "number" is
                            // above zero, otherwise incidentNotes stays null rather than an empty
                            // list.
                            JSONObject notes = onePost.getJSONObject("notes");
                            if (notes != null) {
                                if (notes.getInt("number") > 0) {
                                    incidentNotes = new ArrayList<IncidentNote>();
                                    JSONArray notesArray = notes.getJSONArray("notes");
                                    for (int k = 0; k < notesArray.length(); k++) {
                                        JSONObject comment = notesArray.getJSONObject(k);
                                        String lati = null;
                                        String longi = null;
                                        // uploadedBy, description, uploadedDate and incidentID are
                                        // required on every note; the keys below are optional.
                                        String commentUploadedBy = comment.getString("uploadedBy");
                                        String commentBody = comment.getString("description");
                                        long uploadedDate = comment.getLong("uploadedDate");
                                        String incidentID = comment.getString("incidentID");
                                        // A note without "noteuuid" carries the four-character
                                        // string "null" rather than a null reference.
                                        String noteUuid = "null";
                                        String docType = null;
                                        String originalFileName = null;
                                        String fileName = null;
                                        String fileExtension = null;
                                        if (comment.has("noteuuid")) {
                                            noteUuid = comment.getString("noteuuid");
                                        }
                                        if (comment.has("doctype")) {
                                            docType = comment.getString("doctype");
                                        }
                                        if (comment.has("type")) {
                                            // The note's "type" key is stored as the original file
                                            // name.
                                            originalFileName = comment.getString("type");
                                        }
                                        if (comment.has("notefilename")) {
                                            fileName = comment.getString("notefilename");
                                        }
                                        if (comment.has("noteext")) {
                                            fileExtension = comment.getString("noteext");
                                        }
                                        // A note location has the same nested loc/lat/lng shape as
                                        // the incident location and, once present, all three keys
                                        // are required.
                                        if (comment.has("location")) {
                                            JSONObject commentLoc = comment.getJSONObject("location");
                                            commentLoc = commentLoc.getJSONObject("loc");
                                            lati = commentLoc.getString("lat");
                                            longi = commentLoc.getString("lng");
                                        }

                                        incidentNotes.add(new IncidentNote(commentUploadedBy, commentBody, uploadedDate,
                                                incidentID, noteUuid, docType, originalFileName, fileName, fileExtension, lati, longi));
                                    }
                                }
                            }

                            // Each entry is appended in the response order, after any items kept
                            // from earlier pages.
                            activity.incidents.add(new IncidentReport(type, uuid, description, uploadedByDisplayName,
                                    uploadedTimestamp, uploadedBy, channels, lat, lng, abuseReported,
                                    noOfRatings, isRatingGivenByUser, state, clearedBy, clearedTimestamp,
                                    incidentNotes,commId,drawingid,levelid,severityLevel,timestamp));
                        }
                    }
                }
                else
                {
                    // With a total of zero only a toast is shown; nextPage is left unchanged and
                    // the adapter below is still notified.
                    if(activity.context != null) {
                        Toast toast = Toast.makeText(activity.context, activity.getResources().getString(R.string.no_feeds_found), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // Clearing the flag lets the scroll listener ask for the next page again.
                activity.loading = false;
                if (activity.incidents != null) {
                    // The existing adapter is notified so the list keeps its scroll position; one
                    // is built only if none exists yet.
                    if (activity.incidentAdapter == null) {
                        activity.incidentAdapter = new FeedAdapter(activity.context, activity.incidents);
                        activity.feedList.setAdapter(activity.incidentAdapter);
                    } else {
                        activity.incidentAdapter.notifyDataSetChanged();
                    }
                } else {
                    MediaUtils.createMessageDialog(activity.context.getResources().getString(R.string.unable_to_load_feed), activity.context).show();
                }
            } catch (Exception exception) {
                // Any parsing failure ends the whole page here; entries appended before the
                // failure stay in the list.
                exception.printStackTrace();
                MediaUtils.createMessageDialog(activity.context.getResources().getString(R.string.unable_to_load_feed), activity.context).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE makes the window shrink rather than be covered when the soft keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_feed_screen_forpublic);

        context = this;
        // The launching intent must carry the "UserUuid" extra; it is used by every first-page
        // request.
        Bundle intent = getIntent().getExtras();
        userUuid = intent.getString("UserUuid");
        String tokenToDecrypt = SessionManager.getInstance(context).getUsername() + ":" + SessionManager.getInstance(context).getPassword();
        String enc = Base64.encodeToString(tokenToDecrypt.getBytes(), Base64.NO_WRAP);

        ImageView back = (ImageView) findViewById(R.id.action_bar_back);
        feedTypeIcon = (ImageView) findViewById(R.id.action_bar_imageview_right1);
        ImageView refresh = (ImageView) findViewById(R.id.action_bar_imageview_right);
        // The right-hand refresh icon is hidden on this screen; refreshing is done by pulling the
        // list down instead.
        refresh.setVisibility(View.INVISIBLE);
        feedTypeIcon.setVisibility(View.VISIBLE);


        feedList = (RecyclerView) findViewById(R.id.feed_list);
        // The list needs a LinearLayoutManager because the scroll listener casts the layout
        // manager to that type.
        feedList.setLayoutManager(new LinearLayoutManager(context));
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.blue,
                android.R.color.holo_blue_dark);

        LinearLayoutManager lm = new LinearLayoutManager(context);
        // The adapter is attached at once around the still-empty list, so parseIncidents later
        // takes its notify branch.
        incidentAdapter = new FeedAdapter(context, incidents);
        feedList.setAdapter(incidentAdapter);
        feedList.addOnScrollListener(scrollListener);

        // The filter icon mirrors the stored map state: 0 shows all pins, 1 red, 2 yellow, and any
        // other value green.
        if(SessionManager.getInstance(context).getMapState() == 0)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.all_pins_white));
        }
        else if(SessionManager.getInstance(context).getMapState() == 1)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.red_marker));
        }
        else if(SessionManager.getInstance(context).getMapState() == 2)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.yellow_marker));
        }
        else
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.green_marker));
        }


        //Check if No internet Access
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connection only a message dialog is shown and nothing is loaded until the user
        // pulls to refresh.
        boolean connected = MediaUtils.isNetworkConnected(connectivityManager);

        if (!connected) {
            //No Internet
            AlertDialog noInternet = MediaUtils.createMessageDialog(getString(R.string.no_internet_access), context);
            noInternet.show();
        } else {

            loadIncidents();

        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes this screen and returns to the previous one.
                finish();
            }
        });

        feedTypeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The four labels are in map-state order, so their index matches the state value 0
                // to 3.
                final String[] feedTypeItems = {getResources().getString(R.string.all_state), getResources().getString(R.string.open_state), getResources().getString(R.string.pend_state), getResources().getString(R.string.cleared_state)};
                if(SessionManager.getInstance(context).getMapState() == 0)
                {
                    feedTypeIndex = 0;
                }
                else if(SessionManager.getInstance(context).getMapState() == 1)
                {
                    feedTypeIndex = 1;
                }
                else if(SessionManager.getInstance(context).getMapState() == 2)
                {
                    feedTypeIndex = 2;
                }
                else if(SessionManager.getInstance(context).getMapState() == 3)
                {
                    feedTypeIndex = 3;
                }
                else
                {
                    // For a map state outside 0 to 3 the index -1 opens the dialog with no item
                    // checked.
                    feedTypeIndex = -1;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.spinner_title_feed_type));
                builder.setCancelable(true);
                // What a choice does is left to StateFilterDialogListener, which receives this
                // activity, the labels and the connectivity manager.
                builder.setSingleChoiceItems(feedTypeItems, feedTypeIndex, new StateFilterDialogListener(ShowPublicUserIncidents.this,feedTypeItems,connectivityManager));

                AlertDialog feedTypeDialog = builder.create();
                feedTypeDialog.show();


            }
        });


        //pull down to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The connectivity manager captured from onCreate is reused for every refresh.
                boolean connected = MediaUtils.isNetworkConnected(connectivityManager);
                if (!connected) {
                    //No Internet
                    MediaUtils.showNoInternetDialog(context);
                } else {
                    //there is Internet connection
                    nextPage = null;
                    // Resetting nextPage above and emptying the list makes loadIncidents fetch the
                    // first page again under the current filter.
                    if (!incidents.isEmpty()) {
                        incidents.clear();
                    }
                    // notify the adapter that its data set changed
                    incidentAdapter.notifyDataSetChanged();
                    loadIncidents();
                }
            }
        });

    }

    /**
     * Starts loading the next page as the user nears the end of the list.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = feedList.getChildCount();
            int totalItemCount = feedList.getAdapter().getItemCount();
            int firstVisibleItemPosition = ((LinearLayoutManager) feedList.getLayoutManager()).findFirstVisibleItemPosition();

            // With 50 items and 5 visible, first visible position 41 gives 45 < 46 and loads;
            // position 40 gives 45 < 45 and does not. Loading starts once the first visible index
            // passes total minus twice the visible count, and only when no load is running and a
            // continuation exists.
            if (!loading
                    && (totalItemCount - visibleItemCount < firstVisibleItemPosition + visibleItemCount)
                    && nextPage != null)
            {
                loadIncidents();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    @Override
    public void onRestart()
    {
        super.onRestart();

        // The icon is set again on restart so it matches the map state as stored when the activity
        // comes back to the foreground.
        if(SessionManager.getInstance(context).getMapState() == 0)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.all_pins_white));
        }
        else if(SessionManager.getInstance(context).getMapState() == 1)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.red_marker));
        }
        else if(SessionManager.getInstance(context).getMapState() == 2)
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.yellow_marker));
        }
        else
        {
            feedTypeIcon.setBackground(getResources().getDrawable(R.drawable.green_marker));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the relative URL for the next request and starts it. A first page is built from the
     * map state with a limit of 50, the user type and this screen's user uuid, with feedstate
     * open, pending or clear for states 1 to 3 and no feedstate for state 0.
     */
    public final void loadIncidents() {
        loading = true;
        String url;

        String nextPageUrl;

        if (nextPage == null) {

            if(SessionManager.getInstance(context).getMapState() == 0)
            {
                nextPageUrl = UrlBuilder.newBuilder("incident?channels=FAVORITE&limit=50&usertype=").append(AppConstants.userType)
                        .append("&filteruserid=").append(userUuid).toString();
            }
            else if(SessionManager.getInstance(context).getMapState() == 1)
            {
                nextPageUrl = UrlBuilder.newBuilder("incident?channels=FAVORITE&limit=50&usertype=").append(AppConstants.userType)
                        .append("&filteruserid=").append(userUuid).append("&feedstate=open").toString();
            }
            else if(SessionManager.getInstance(context).getMapState() == 2)
            {
                nextPageUrl = UrlBuilder.newBuilder("incident?channels=FAVORITE&limit=50&usertype=").append(AppConstants.userType)
                        .append("&filteruserid=").append(userUuid).append("&feedstate=pending").toString();
            }
            else if(SessionManager.getInstance(context).getMapState() == 3)
            {
                nextPageUrl = UrlBuilder.newBuilder("incident?channels=FAVORITE&limit=50&usertype=").append(AppConstants.userType)
                        .append("&filteruserid=").append(userUuid).append("&feedstate=clear").toString();
            }
            else
            {
                // For any other map state no request is made and the method returns early.
                return;
            }


        } else {

            // A continuation without "incident?" gets it as a prefix, so "x=1" becomes
            // "incident?x=1"; one that already contains it is used unchanged.
            if (!nextPage.contains("incident?")) {
                nextPage = UrlBuilder.newBuilder("incident?").append(nextPage).toString();
            }
            nextPageUrl = nextPage;

        }
        url = nextPageUrl;

        fetchFeed(url);

    }

    public final void fetchFeed(String url) {
        // A new task is made for each call because an AsyncTask instance can be executed only
        // once.
        LoadIncidentsTask loadIncidentsTask = new LoadIncidentsTask();
        loadIncidentsTask.execute(url);
    }

    /**
     * Raw AsyncTask: the URL goes in as params[0] and the response text comes back as an Object
     * that onPostExecute casts to String.
     */
    public class LoadIncidentsTask extends AsyncTask {
        public final ShowPublicUserIncidents outer = ShowPublicUserIncidents.this;

        public String result = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A loading dialog is shown on the UI thread before the request starts.
            MediaUtils.showLoadingDialog(ShowPublicUserIncidents.this);
        }

        @Override
        public String doInBackground(Object[] params) {
            // The stored username and password are passed to the GET request for each page.
            String username = SessionManager.getInstance(ShowPublicUserIncidents.this.getApplicationContext()).getUsername();
            String password = SessionManager.getInstance(ShowPublicUserIncidents.this.getApplicationContext()).getPassword();

            String nextUrl = (String) params[0];
            NetworkClient client = new NetworkClient();
            String url;

            // The full address is the API base, then "/", then the relative URL from
            // loadIncidents.
            url = UrlBuilder.concat(MediaUtils.getApiBaseUrl(ShowPublicUserIncidents.this.getApplicationContext()), "/", nextUrl);
            ShowPublicUserIncidents.this.getApplicationContext();
            result = client.getRequest(url, username, password);
            return result;
        }

        @Override
        public void onPostExecute(Object obj) {
            String result = (String) obj;
            // onPostExecute already runs on the UI thread, so runOnUiThread executes the runnable
            // immediately, before the response is parsed.
            ShowPublicUserIncidents.this.runOnUiThread(new RefreshIncidentsRunnable(this));
            if (result != null) {
                try {
                    // The result field holds the same string that doInBackground returned, so it
                    // is the one checked for null above.
                    response = new JSONObject(this.result);
                    parseIncidents(ShowPublicUserIncidents.this, response);
                } catch (JSONException ex) {
                    // A response that is not valid JSON is only logged; no message is shown to the
                    // user.
                    ex.printStackTrace();
                }

            } else {
                // A null response, meaning the request gave no body, is reported with a long
                // toast.
                Toast toast = Toast
                        .makeText(
                                ShowPublicUserIncidents.this.getApplicationContext(),
                                getResources().getString(R.string.unable_to_get_channels),
                                Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
