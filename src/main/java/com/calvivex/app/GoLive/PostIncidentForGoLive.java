/*
 * Screen for sending a recorded video incident report. onCreate loads the recorded clip from app
 * storage, shows a scaled preview, encodes a JPEG still and starts compressing the video, then
 * fills in the description, time and coordinates. With a connection it starts background tasks
 * that fetch the user's channels, turn the coordinates into a place name, and match the postal
 * code against known venues, which then loads an indoor map into two floor spinners. The send
 * button joins the channel ids, builds a form-encoded string of Base64 fields, appends it to the
 * outbox JSON held by SessionManager and broadcasts an outbox update. When online it also uploads
 * that string and asks the server to delete the draft recording. State is shared through public
 * fields and the static activeInstance, which the nested tasks read.
 */
package com.calvivex.app.GoLive;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.calvivex.app.CustomViews.ScrollingTextView;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.adapters.ChannelAdapter;
import app.chat.AppConstants;
import app.golive.IncidentListTypeToken;
import app.golive.LiveListTypeToken;
import app.golive.VideoEncodeCallback;
import app.model.ChannelItem;
import app.outbox.OutboxItem;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.service.VenueData;
import app.video.compress.VideoCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so one onItemSelected handles both floor spinners, telling
 * them apart by view id.
 */
public class PostIncidentForGoLive extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	public LinearLayout channelLayout,stadiumViewLayout;
	public EditText descriptionInput;
	public String latitudeText, longitudeText;
	public ScrollingTextView locationView;
	public CheckBox severityCheck1, severityCheck2, severityCheck3;
	/**
	 * Severity as sent in the payload: "0" when no box is checked, otherwise "1" to "3" for the
	 * checked box. It is set to null when the screen is left through either back path.
	 */
	public String severityLevel = "0";
	/**
	 * base64Data is appended to the payload as the video field with no further encoding.
	 * stillBase64 holds the JPEG still of the clip, Base64 with NO_WRAP.
	 */
	public String base64Data,stillBase64;
	public RecyclerView channelRecycler;
	/**
	 * Static reference to the most recently created screen. The nested tasks and dialogs use it as
	 * their Context and SessionManager key.
	 */
	public static PostIncidentForGoLive activeInstance;
	public ImageView anonymousStatusView;
	public boolean anonymous = false;
	public TextView actionNext;
	/**
	 * Report time taken when the screen opens, stored in seconds (see onCreate); stays 0 if
	 * parsing fails.
	 */
	public long timestamp;
	/**
	 * elevation starts at 0 and keeps that value when the coordinate strings fail to parse.
	 */
	public double latitude, longitude, elevation = 0;
	public String imageBaseUrl;
	public ProgressDialog progressDialog;
	public Bitmap thumbnail;
	public String messageText;
	/**
	 * Form-encoded report body built by the send handler and read later by SubmitIncidentTask.
	 */
	public String payload;
	public ArrayList<ChannelItem> selectedList = new ArrayList<ChannelItem>();
	public ImageView postImageView;
	/**
	 * Only "video" is ever assigned, so onCreate always takes its video branch.
	 */
	public String mediaType = "video";
	public TextView venueNameView;

	public Spinner floorLevelSpinner,floorSpinner;
	/**
	 * Venue id as a decimal string, set by ZipcodeLookupTask when the postal code matches a known
	 * venue, otherwise null. IndoorMapTask is only started after it has been set.
	 */
	public String regionCode=null;
	/**
	 * floorNames and floorIds get one entry per floorplan read before the indoor-map loop stops.
	 */
	public final ArrayList<String> floorNames = new ArrayList<String>();
	public final ArrayList<String> floorIds = new ArrayList<String>();
	public final ArrayList<Integer> floorIdNumbers = new ArrayList<Integer>();
	/**
	 * One name and one id (floorIdNumbers) per drawing of the matched venue, in response order;
	 * these names fill the floor spinner.
	 */
	public final ArrayList<String> drawingNames = new ArrayList<String>();
	/**
	 * levelIds and levelNames hold one inner list per drawing, parallel to drawingNames, so floor
	 * spinner position i maps to levelNames.get(i).
	 */
	public final ArrayList<ArrayList<Integer>> levelIds = new ArrayList<ArrayList<Integer>>();
	public final ArrayList<ArrayList<String>> levelNames = new ArrayList<ArrayList<String>>();
	public final ArrayList<Integer> levelNumbers = new ArrayList<Integer>();
	/**
	 * Channels fetched by ChannelsTask, which clears and refills this list on each run.
	 */
	public final ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
	public ChannelAdapter channelAdapter;
	/**
	 * Passed to ChannelAdapter together with channels; the send handler reads its entries to build
	 * the channel id list.
	 */
	public ArrayList<ChannelItem> selectedChannels = new ArrayList<ChannelItem>();

	/**
	 * Comma-joined channel ids built on send, e.g. "a,b".
	 */
	public String selectedChannelIds = "";
	public boolean hasSelectedChannel = false;
	/**
	 * Guards against a second send while one is in progress. It is cleared again only when the
	 * channel list is empty.
	 */
	public boolean submitting = false;
	public boolean alreadyQueued = false;

	@Override
	public void onBackPressed() {
		// Ends the screen directly with finish() instead of super, after removing the loading
		// overlay and the keyboard so neither outlives it.
		MediaUtils.dismissLoading();
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		severityLevel = null;
		finish();
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ADJUST_RESIZE shrinks the layout while the keyboard is open, so the description field
		// stays reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.post_feed_screen);

		// Assigned before anything else because the following lines pass activeInstance to
		// SessionManager and MediaUtils.
		activeInstance = PostIncidentForGoLive.this;
		Base64.encodeToString((SessionManager.getInstance(this).getUsername() + ":" + SessionManager.getInstance(activeInstance).getPassword()).getBytes(),
				Base64.NO_WRAP);

		// Base URL for channel pictures; ChannelsTask appends each picture name to it.
		imageBaseUrl = MediaUtils.getApiBaseUrl(activeInstance) + "/picture/";

		actionNext = (TextView) findViewById(R.id.action_bar_next);
		ImageView backButton = (ImageView) findViewById(R.id.action_bar_back);
		final TextView tvDate = (TextView) findViewById(R.id.currentDate);
		final TextView tvTime = (TextView) findViewById(R.id.currentTime);
		venueNameView = (TextView) findViewById(R.id.textViewVenueName);
		locationView = (ScrollingTextView) findViewById(R.id.currentLocation);
		anonymousStatusView = (ImageView) findViewById(R.id.anonymus_status);
		postImageView = (ImageView) findViewById(R.id.postImage);
		descriptionInput = (EditText) findViewById(R.id.postDescription);
		stadiumViewLayout = (LinearLayout) findViewById(R.id.stadium_view_layout);
		LinearLayout severityLayout = (LinearLayout) findViewById(R.id.severity_layout);
		floorSpinner = (Spinner) findViewById(R.id.textViewFloorName);
		floorLevelSpinner = (Spinner) findViewById(R.id.textViewFloorLevelsName);
		severityCheck1= (CheckBox) findViewById(R.id.severitylevel1_cb);
		severityCheck2= (CheckBox) findViewById(R.id.severitylevel2_cb);
		severityCheck3= (CheckBox) findViewById(R.id.severitylevel3_cb);

		actionNext.setVisibility(View.VISIBLE);
		actionNext.setText(getResources().getString(R.string.send));
		boolean reportOpen = AppConstants.isReportPending;
		SessionManager.getInstance(activeInstance);
		// A saved "Message" preference, or an empty string when none is stored, becomes the
		// starting description.
		messageText = SessionManager.preferences.getString("Message", "");

		descriptionInput.setText(messageText);

		// Both spinners report to this activity's onItemSelected.
		floorSpinner.setOnItemSelectedListener(this);
		floorLevelSpinner.setOnItemSelectedListener(this);

		channelRecycler = (RecyclerView) findViewById(R.id.horizantal_cardView_channel);
		channelLayout = (LinearLayout) findViewById(R.id.channel_layout);
		channelLayout.setVisibility(View.GONE);
		channelRecycler.setHasFixedSize(true);
		// Horizontal row of channel cards. ChannelsTask attaches the adapter once channels arrive.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		if ((channels.size() > 0) & (channelRecycler != null)) {
			channelAdapter = new ChannelAdapter(getApplicationContext(), channels, selectedChannels);
			channelRecycler.setAdapter(channelAdapter);
			channelLayout.setVisibility(View.VISIBLE);
		} else {
			channelLayout.setVisibility(View.GONE);
		}

		channelRecycler.setLayoutManager(linearLayoutManager);
		// Parsing the current date and time.
		Date curTime = Calendar.getInstance().getTime();
		// The date and time are shown in separate views, then joined and parsed again below to
		// give the report timestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
		String s = sdf.format(curTime);
		String s2 = sdf1.format(curTime);
		String[] dateArray = { s, s2 };
		String date = dateArray[0] + " " + dateArray[1]; // Merging the date and
															// time in a single
															// string.
		tvDate.setText(s);
		tvTime.setText(s2);

		// Date format required to send the incident.
		SimpleDateFormat sdf3 = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		Date d = null;
		// The joined string carries only whole seconds, so d.getTime() is a multiple of 1000 and
		// ends in "000" for any positive time. The else branch therefore runs, e.g. 1234567000 ms
		// becomes 1234567.
		try {
			d = sdf3.parse(date);
			// Millisecond values ending in 000 are sent in seconds.
			if (!(String.valueOf(d.getTime()).endsWith("000"))) {
				timestamp = d.getTime();
			} else
				timestamp = d.getTime()/1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// With Arabic ("ar") as the system language, the location text is aligned to the right.
		String current = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
		if (current.equals("ar"))
			locationView.setGravity(Gravity.RIGHT);

		Context context = getApplicationContext();

		File file = null;
		try {
			// The recorded clip is read from the app-private files directory under a fixed name.
			file = new File(getFileStreamPath("CalvivexVideo.mp4").getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This path is the source for the bitmap decode, both video thumbnails and the compressor.
		String aString = AppConstants.getRealPathFromUri(context, Uri.fromFile(file));

		File f1 = new File(aString);

		// The first decode with inJustDecodeBounds only fills options.outWidth and outHeight; bm
		// gets no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f1);
			Bitmap bm = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			int scale = 1;
			// inSampleSize is the power of two nearest to largest side / 1024. For example,
			// 3000x2000 gives 1024/3000 ≈ 0.341, log ratio ≈ 1.55, which rounds to 2, so the scale
			// is 4 and the decode is 750x500.
			if (options.outHeight > 1024 || options.outWidth > 1024) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(1024 / (double) Math
								.max(options.outHeight, options.outWidth))
								/ Math.log(0.5)));
			}
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			fis = new FileInputStream(f1);
			// The second pass decodes the pixels at 1/scale size. A file that is not an image
			// decodes to null, which leaves thumbnail null.
			thumbnail = BitmapFactory.decodeStream(fis, null, options2);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When no image could be decoded, the platform's micro video thumbnail of the clip is used
		// instead.
		if (thumbnail == null) {
			thumbnail = ThumbnailUtils.createVideoThumbnail(aString, MediaStore.Images.Thumbnails.MICRO_KIND);
			mediaType = "video";
		}
		if (thumbnail != null) {
			// The preview is scaled to width 512 with the aspect ratio kept, e.g. 320x240 becomes
			// 512x384.
			int targetWidth = 512;
			int targetHeight = (int) (targetWidth / (double) thumbnail.getWidth() * thumbnail.getHeight());
			Bitmap result = Bitmap.createScaledBitmap(thumbnail, targetWidth, targetHeight, true);
			Matrix matrix = new Matrix();
			// A zero rotation leaves the pixels as they are, so the shown bitmap keeps the scaled
			// size.
			matrix.postRotate(0);
			postImageView.setImageBitmap(Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true));
		}
		if (mediaType.equalsIgnoreCase("video")) {
			// The still is a JPEG at quality 70. When no frame can be read, the stream stays
			// empty.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(aString, MediaStore.Images.Thumbnails.MICRO_KIND);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (thumb != null)
				thumb.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			byte[] byte_arr = stream.toByteArray();
			stillBase64 =  Base64.encodeToString(byte_arr, Base64.NO_WRAP);

			// The compressed output goes to a second fixed file name in the same directory; the
			// callback receives this activity.
			File f = new File(getFileStreamPath("CalvivexVideo1.mp4").getPath());
			VideoCompressor.compress(aString, f.getPath(), new VideoEncodeCallback(this));

		}

		// Coordinates are kept as strings from the session. The geocode tasks parse them, and the
		// payload encodes them in full, not cut as in the view.
		latitudeText = SessionManager.getInstance(activeInstance).getLatitude();
		longitudeText = SessionManager.getInstance(activeInstance).getLongitude();
		// "0.0, 0.0" is shown as is. Other values are cut to at most their first five characters,
		// e.g. "40.71283" to "40.71".
		if (latitudeText.equals("0.0") && longitudeText.equals("0.0"))
			locationView.setText(new StringBuilder().append(latitudeText).append(", ").append(longitudeText).toString());
		else
			locationView.setText(new StringBuilder().append(latitudeText.substring(0, Math.min(5, latitudeText.length()))).append(", ").append(longitudeText.substring(0, Math.min(5, longitudeText.length()))).toString());

		// To display address based on the co-ordinates.
		final ConnectivityManager conManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// The venue lookup, loading overlay and channel fetch only start with a connection.
		boolean isConnected = MediaUtils.isNetworkConnected(conManager);

		if (isConnected) {

			if (latitudeText != null && longitudeText != null) {
				double latitude = Double.valueOf(latitudeText).doubleValue();
				double longitude = Double.valueOf(longitudeText).doubleValue();
				// Starts the chain ZipcodeLookupTask then IndoorMapTask, which fills the floor
				// spinners when the postal code belongs to a known venue.
				lookupRegionByZip();

			}
			// ChannelsTask dismisses this overlay when it handles its response.
			MediaUtils.showLoadingDialog(this);
			new ChannelsTask().execute();
		}

		try {

			// This runs on the main thread during onCreate, with longitude passed before latitude.
			// When the lookup fails, elevation is NaN.
			elevation = NetworkClient.fetchElevation(
					Double.parseDouble(longitudeText),
					Double.parseDouble(latitudeText));

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Offline shows the no-internet dialog instead of the place-name lookup.
		// ReverseGeocodeTask and ZipcodeLookupTask request the same geocode URL.
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isNetwork = MediaUtils.isNetworkConnected(conMgr);

		if (!isNetwork) {
			MediaUtils.showNoInternetDialog(this);
		} else {
			new ReverseGeocodeTask().execute();
		}

		// The three boxes act as a single choice.
		severityCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Unchecking the other boxes fires their listeners, which set "0". Setting "1"
					// afterwards keeps this value: with box 3 checked, checking box 1 runs box 3's
					// listener (giving "0") and then sets "1".
					severityCheck2.setChecked(false);
					severityCheck3.setChecked(false);
					severityLevel = "1";
				} else if (!isChecked) {
					// Unchecking the checked box leaves no severity, "0".
					severityLevel = "0";
				}
			}
		});

		severityCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					severityCheck1.setChecked(false);
					severityCheck3.setChecked(false);
					// Same order as the first box: the others are cleared first so their "0" is
					// overwritten.
					severityLevel = "2";
				} else if (!isChecked) {
					severityLevel = "0";
				}
			}
		});

		severityCheck3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					severityCheck1.setChecked(false);
					severityCheck2.setChecked(false);
					severityLevel = "3";
				} else if (!isChecked) {
					severityLevel = "0";
				}
			}
		});

		// Toggles the anonymous flag and its checkbox image; the payload sends it as "true" or
		// "false".
		anonymousStatusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (anonymous) {

					anonymousStatusView.setImageResource(R.drawable.checkbox_unchecked_white);
					anonymous = false;

				} else {
					anonymousStatusView.setImageResource(R.drawable.checkbox_checked_white);
					anonymous = true;
				}

			}
		});

		actionNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// submitting is set before any work and the button is hidden, so repeated taps are
				// ignored until an outcome brings the button back.
				if (!submitting) {
					actionNext.setVisibility(View.INVISIBLE);
					if (!submitting) {
						submitting = true;
						if (selectedChannels.isEmpty() == false) {
							MediaUtils.showLoadingDialog(PostIncidentForGoLive.this);
							// Every id in selectedChannels is joined, whether selected or not;
							// hasSelectedChannel only records whether any entry has selected set.
							for (int i = 0; i < selectedChannels.size(); i++) {
								if (selectedChannels.get(i).selected == true)
									hasSelectedChannel = true;
								selectedChannelIds = selectedChannelIds + selectedChannels.get(i).channelId + ",";
							}
							// Drops the trailing comma, so "a,b," becomes "a,b". A non-empty list
							// always leaves at least one comma to drop.
							selectedChannelIds = selectedChannelIds.substring(0, selectedChannelIds.trim().length() - 1);

							// If no entry is marked selected, severity is reset to "0" while the
							// ids are still sent.
							if (!hasSelectedChannel)
								severityLevel = "0";
							// Without a preview bitmap nothing is queued: the user sees the
							// not-enough-time message and the draft is cleared.
							if (thumbnail != null) {
								runOnUiThread(MediaUtils::dismissLoading);
								// finish() only schedules closing. The rest of this handler still
								// runs, including the queueing and the tasks started below.
								finish();

								messageText = descriptionInput.getText().toString();
								// Construct the base64 data
								String type = Base64.encodeToString(mediaType.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String lat = Base64.encodeToString(latitudeText.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String lng = Base64.encodeToString(longitudeText.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String elv = Base64.encodeToString(String.valueOf(elevation).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String des = Base64.encodeToString(messageText.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String severity = Base64.encodeToString(severityLevel.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String time = Base64.encodeToString(String.valueOf(timestamp).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String isAnonymous = Base64.encodeToString(String.valueOf(anonymous).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String channelIds = Base64.encodeToString(selectedChannelIds.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
								String still = stillBase64;
								String videoDataBase64 = base64Data;
								// Field order: type, latitude, longitude, description, timestamp,
								// anonymous, channels, elevation, severitylevel, still, then
								// base64Data last.
								StringBuilder mediaPostBuilder = new StringBuilder();
								mediaPostBuilder.append("type=").append(type).append("&latitude=").append(lat).append("&longitude=");
								mediaPostBuilder.append(lng).append("&description=").append(des).append("&timestamp=");
								mediaPostBuilder.append(time).append("&anonymous=").append(isAnonymous).append("&channels=");
								mediaPostBuilder.append(channelIds).append("&elevation=").append(elv).append("&severitylevel=");
								mediaPostBuilder.append(severity).append("&still=").append(still).append("&base64Data=").append(videoDataBase64);
								payload =  mediaPostBuilder.toString();
								// The outbox entry keeps the description for display and the full
								// payload for a later upload.
								OutboxItem outboxItem = new OutboxItem(messageText, payload, true);

								ArrayList<OutboxItem> array = new ArrayList<OutboxItem>();
								Gson jsonHelper = new Gson();
								String existingArray = SessionManager.getInstance(activeInstance).getOutboxJson();

								// Gson needs the Type from the token to rebuild a generic
								// ArrayList<OutboxItem>.
								Type type1 = new IncidentListTypeToken(PostIncidentForGoLive.this).getType();

								for (int i = 0; i < array.size(); i++) {
									if (array.get(i).description.equals(messageText))
										alreadyQueued = true;
								}
								if (!alreadyQueued) {
									// A null or empty stored outbox (Gson returns null for an
									// empty string) starts a fresh list. The new entry goes at the
									// end, which SubmitIncidentTask depends on.
									array = (ArrayList<OutboxItem>) jsonHelper.fromJson(existingArray, type1);
									if (array == null || array.size() <= 0)
										array = new ArrayList<OutboxItem>();
									array.add(outboxItem);
									SessionManager.getInstance(activeInstance).setOutboxSaving(false);
									// Saving the outbox json.
									try {
										String json = new Gson().toJson(array);
										SessionManager.getInstance(activeInstance).setOutboxJson(json);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										return;
									}
									// The broadcast announces that the stored outbox JSON has
									// changed.
									Intent updateUi = new Intent();
									updateUi.setAction("com.calvivex.UPDATE_OUTBOX");
									sendBroadcast(updateUi);

									actionNext.setVisibility(View.VISIBLE);

									boolean isNetworkAvailable = MediaUtils
											.isNetworkConnected((ConnectivityManager) activeInstance
													.getSystemService(Context.CONNECTIVITY_SERVICE));
									// Offline, the entry stays in the outbox. Online, the upload
									// and the draft deletion run as separate tasks.
									if (isNetworkAvailable) {
										new SubmitIncidentTask().execute();
										new ClearDraftTask().execute();
									}
									Toast.makeText(getApplicationContext(), getString(R.string.sending_report),
											Toast.LENGTH_LONG).show();

								}

							}
							else
							{
								runOnUiThread(MediaUtils::dismissLoading);
								Toast.makeText(
										activeInstance,
										getString(R.string.not_enough_time),
										Toast.LENGTH_LONG).show();
								new ClearDraftTask().execute();
							}

						} else {
							// Display an error saying ** Select a channel **
							MediaUtils.createMessageDialog(
									getString(R.string.please_select_atleast_one_channel),
									PostIncidentForGoLive.activeInstance).show();
							// With no channels in the list, sending is re-enabled so the user can
							// try again.
							submitting = false;
							actionNext.setVisibility(View.VISIBLE);
						}

					}else
					actionNext.setVisibility(View.INVISIBLE);
				}
			}


		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isReportPending is cleared only by the toolbar back button, not by the system back
				// key.
				AppConstants.isReportPending = false;
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				severityLevel = null;
				finish();
			}
		});

	}



	/**
	 * Only starts ZipcodeLookupTask; the outcome arrives later through regionCode and
	 * IndoorMapTask.
	 */
	public final void lookupRegionByZip() {
		new ZipcodeLookupTask().execute();
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Spinner spinner = (Spinner) parent;

		// A floor pick rebuilds the level spinner from the level names of that drawing.
		if (spinner.getId() == R.id.textViewFloorName) {
			ArrayList<String> selectedLevelNames;
			ArrayList<Integer> selectedLevelIds;

			// The position indexes the per-drawing lists, e.g. the third drawing uses
			// levelNames.get(2) and levelIds.get(2).
			if (position == 1) {
				selectedLevelNames = levelNames.get(1);
				selectedLevelIds = levelIds.get(1);
			} else {
				selectedLevelNames = levelNames.get(position);
				selectedLevelIds = levelIds.get(position);
			}

			ArrayAdapter<String> staticAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, selectedLevelNames);
			staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			floorLevelSpinner.setAdapter(staticAdapter);
		} else if (spinner.getId() == R.id.textViewFloorLevelsName) {
			String floorLevelName = spinner.getItemAtPosition(position).toString();

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	/*
	 * Background task that clears the saved draft recording.
	 */
	public class ClearDraftTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the delete response. It stays null when the call throws, and onPostExecute then
		 * skips resetting the draft.
		 */
		public String apiResult;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... volidString) {
			try {

				// The delete request is sent with an empty body.
				String payload = "";

				String accessToken = SessionManager.getInstance(activeInstance).getAuthToken();
				String deleteDraft = NetworkClient.deleteRecording(accessToken, payload);

				apiResult = deleteDraft;

			} catch (Exception e) {

			}

			return apiResult;
		}

		@Override
		public void onPostExecute(final String file_url) {

			// The saved draft flag, message and coordinates are reset only when the server
			// returned a response.
			if (file_url != null) {
				try {

					SessionManager.getInstance(activeInstance).setDraftPending(false);
					SessionManager.getInstance(activeInstance).setGoLiveMessage("");
					SessionManager.getInstance(activeInstance).setDraftLatitude("");
					SessionManager.getInstance(activeInstance).setDraftLongitude("");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}


	/*
	 * Background task to upload the outbox item.
	 */
	public class SubmitIncidentTask extends AsyncTask<String, Void, String> {

		/**
		 * A non-null uploadResponse marks success for onPostExecute. uploadStatus ("yes" or "no")
		 * is returned but not read there.
		 */
		public String uploadResponse = null;
		public String uploadStatus = "yes";

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... param) {
			String username = SessionManager.getInstance(activeInstance).getUsername();
			String password = SessionManager.getInstance(activeInstance).getPassword();
			NetworkClient httpPost = new NetworkClient();
			// POSTs the activity's payload field, read when the task runs, to /incident.
			String url = MediaUtils.getApiBaseUrl(activeInstance) + "/incident";

			try {
				uploadResponse = httpPost.postJsonRequest(username, password, url, payload);
			} catch (Exception e) {
				e.printStackTrace();
				uploadStatus = "no";

			}

			return uploadStatus;
		}

		@Override
		public void onPostExecute(final String createResponseString) {

			if (uploadResponse != null) {
				Toast.makeText(activeInstance, getResources().getString(R.string.post_success), Toast.LENGTH_LONG).show();

				Gson jsonHelper = new Gson();
				String existingArray = SessionManager.getInstance(activeInstance).getOutboxJson();
				Type type1 = new LiveListTypeToken(this).getType();
				ArrayList<OutboxItem> array = new ArrayList<OutboxItem>();
				array = (ArrayList<OutboxItem>)jsonHelper.fromJson(existingArray, type1);
				// Removing by position only hits the right entry while the one appended by this
				// send is still last in the stored list.
				if (!(array == null || array.size() <= 0)) {
					// Removing the uploaded item from the outbox.
					array.remove(array.size() - 1);
					String json = jsonHelper.toJson(array);
					SessionManager.getInstance(activeInstance).setOutboxJson(json);
				} else {
					// An empty or unparseable stored outbox is reset to an empty string.
					SessionManager.getInstance(activeInstance).setOutboxJson("");
				}
				Intent updateUi = new Intent();
				updateUi.setAction("com.calvivex.UPDATE_OUTBOX");
				sendBroadcast(updateUi);
			}

		}

	}

	/**
	 * Turns the coordinates into "city, state, country" in the location view. With no response it
	 * shows an error and closes the screen.
	 */
	public class ReverseGeocodeTask extends AsyncTask<String, Void, String> {
		public String geocodeResponse = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... param) {

			String username = SessionManager.getInstance(getApplicationContext()).getUsername();
			String password = SessionManager.getInstance(getApplicationContext()).getPassword();
			// Parsed on the background thread and also written to the activity's latitude and
			// longitude fields.
			latitude = Double.parseDouble(latitudeText);
			longitude = Double.parseDouble(longitudeText);

			NetworkClient httpPost = new NetworkClient();
			String geocodeUrl = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/geocode?latitude=";
			// For example, latitude 40.5 and longitude -3.25 give
			// "…/geocode?latitude=40.5&longitude=-3.25".
			String url = new StringBuilder().append(geocodeUrl).append(latitude).append("&longitude=")
					.append(longitude).toString();

			geocodeResponse = httpPost.getRequest(url, username, password);
			return geocodeResponse;
		}

		@Override
		public void onPostExecute(final String createResponseString) {
			if (geocodeResponse != null) {

				try {
					// Expects httpCode, message and a detail object with country, state and city.
					// A missing key throws JSONException, which leaves the coordinate text on
					// screen.
					JSONObject createJsonResponse = new JSONObject(geocodeResponse);
					int httpCode = createJsonResponse.getInt("httpCode"); // HTTP response code
					String message = createJsonResponse.getString("message"); // Message
					JSONObject detail = createJsonResponse.getJSONObject("detail");
					String countryName = detail.getString("country");
					String stateName = detail.getString("state");
					String cityName = detail.getString("city");

					if (cityName != null)
						locationView.setText(new StringBuilder().append(cityName).append(", ").append(stateName)
								.append(", ").append(countryName).toString());
					else if (stateName != null)
						locationView.setText(new StringBuilder().append(stateName).append(", ").append(countryName)
								.toString());
					else if (countryName != null)
						locationView.setText(countryName);
					else
						return;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
				finish();
			}
		}

	}
	/**
	 * Fetches all indoor maps, records each floorplan up to the one whose id equals regionCode,
	 * reads that one's drawings and levels, and fills the floor spinner.
	 */
	public class IndoorMapTask extends AsyncTask<String, Void, String> {
		public String indoorMapResponse = null;
		public JSONArray floorplans = null, drawings = null, levels = null;
		public JSONObject floorplan = null, drawing = null, level = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// onPostExecute dismisses this overlay in its success, empty, JSON-error and
			// no-response branches.
			MediaUtils.showLoadingDialog(PostIncidentForGoLive.this);
		}

		@Override
		public String doInBackground(String... param) {

			String username = SessionManager.getInstance(activeInstance).getUsername();
			String password = SessionManager.getInstance(activeInstance).getPassword();

			NetworkClient httpPost = new NetworkClient();
			try {
				String indoorMapUrl = MediaUtils.getApiBaseUrl(activeInstance) + "/indoormap";
				// A failed request leaves indoorMapResponse null, and onPostExecute then only
				// dismisses the overlay.
				indoorMapResponse = httpPost.getRequest(indoorMapUrl, username, password);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return indoorMapResponse;
		}

		@Override
		public void onPostExecute(final String createResponseString) {
			if (indoorMapResponse != null) {

				try {
					JSONObject createJsonResponse = new JSONObject(indoorMapResponse);
					// "total" is both the count check and the loop bound. If floorplans has fewer
					// entries, getJSONObject throws and the catch below dismisses the overlay.
					int httpCode = createJsonResponse.getInt("total");
					if (httpCode > 0) {
						floorplans = createJsonResponse.getJSONArray("floorplans");
						// Store all floor ids and names
						int id = 0;
						String floorName = null;
						// For example, with regionCode "12" and floorplan ids 5, 12 and 20, floors
						// 5 and 12 are recorded, the drawings of 12 are read, and the loop stops.
						for (int i = 0; i < httpCode; i++) {
							id = 0;
							floorName = null;
							floorplan = floorplans.getJSONObject(i);
							id = floorplan.getInt("map_community_id");
							floorName = floorplan.getString("indoor_map_name");
							floorNames.add(String.valueOf(floorName));
							floorIds.add(String.valueOf(id));

							if (floorplan.has("map_drawing_id")) {
								int drawingId = floorplan.getInt("map_drawing_id");
							}

							if (floorplan.has("map_level_id")) {
								int floorLevelId = floorplan.getInt("map_level_id");
							}

							// Get associated drawings info
							if (Integer.parseInt(regionCode) == id && floorplan.has("drawings")) {
								drawings = floorplan.getJSONArray("drawings");
								for (int j = 0; j < drawings.length(); j++) {
									drawing = drawings.getJSONObject(j);
									int drawingId;
									// A drawing without an id or name falls back to its index j,
									// as the level ids and names do below.
									if (drawing.has("map_drawing_id"))
										drawingId = drawing.getInt("map_drawing_id");
									else
										drawingId = Integer.parseInt(String.valueOf(j));
									String drawingName;
									if (drawing.has("map_drawing_name"))
										drawingName = drawing.getString("map_drawing_name");
									else
										drawingName = String.valueOf(j);
									drawingNames.add(drawingName);
									floorIdNumbers.add(drawingId);

									// Get levels of this drawing
									levels = drawing.getJSONArray("levels");
									ArrayList<Integer> myLevels = new ArrayList<Integer>();
									// This local list shadows the field, which is why the field is
									// written through PostIncidentForGoLive.this below.
									ArrayList<String> levelNames = new ArrayList<String>();
									int levelId;
									String levelName;
									for (int k = 0; k < levels.length(); k++) {
										levelId = 0;
										levelName = null;
										level = levels.getJSONObject(k);
										if (level.has("map_level_id"))
											levelId = level.getInt("map_level_id");
										else
											levelId = Integer.parseInt(String.valueOf(k));
										if (level.has("map_level_name"))
											levelName = level.getString("map_level_name");
										else
											levelName = String.valueOf(Integer.parseInt(String.valueOf(k)));
										myLevels.add(levelId);
										levelNames.add(levelName);
									}
									// One inner list per drawing keeps levelIds and levelNames
									// parallel to drawingNames.
									levelIds.add(myLevels);
									PostIncidentForGoLive.this.levelNames.add(levelNames);
								}
							}
							// Stops after the matched venue. If none matches, all total entries
							// are read and id ends as the last floorplan's id.
							if (Integer.parseInt(regionCode) == id)
								break;
						}
						// Hide loading overlay, then populate the floor spinner
						try {
							runOnUiThread(MediaUtils::dismissLoading);
						}
						catch (NullPointerException e)
						{
							e.printStackTrace();
						}
						// The venue row is shown only when the matched floorplan had drawings; its
						// indoor_map_name becomes the venue name.
						if (Integer.parseInt(regionCode) == id && floorIdNumbers.size() > 0) {
							stadiumViewLayout.setVisibility(View.VISIBLE);
							venueNameView.setText(floorName);
						}
						ArrayAdapter<String> staticAdapter = new ArrayAdapter<String>(PostIncidentForGoLive.this, R.layout.spinner_item, drawingNames);

						staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						floorSpinner.setAdapter(staticAdapter);
						// Selecting position 0 leads onItemSelected to fill the level spinner from
						// levelNames.get(0).
						floorSpinner.setSelection(0);

					} else {
						runOnUiThread(MediaUtils::dismissLoading);
					}
				} catch (JSONException e) {
					runOnUiThread(MediaUtils::dismissLoading);
					e.printStackTrace();
				}
			} else {
				runOnUiThread(MediaUtils::dismissLoading);

			}
		}

	}
	/**
	 * Requests the same geocode data as ReverseGeocodeTask, but uses detail.zipcode to find a
	 * known venue and then starts IndoorMapTask.
	 */
	public class ZipcodeLookupTask extends AsyncTask<String, Void, String> {
		public String zipResponse = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... param) {

			String username = SessionManager.getInstance(getApplicationContext()).getUsername();
			String password = SessionManager.getInstance(getApplicationContext()).getPassword();
			latitude = Double.parseDouble(latitudeText);
			longitude = Double.parseDouble(longitudeText);

			NetworkClient httpPost = new NetworkClient();
			String geocodeUrl = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/geocode?latitude=";
			String url = new StringBuilder().append(geocodeUrl).append(latitude).append("&longitude=")
					.append(longitude).toString();

			zipResponse = httpPost.getRequest(url, username, password);
			return zipResponse;
		}

		@Override
		public void onPostExecute(final String createResponseString) {
			if (zipResponse != null) {

				try {
					JSONObject createJsonResponse = new JSONObject(zipResponse);
					int httpCode = createJsonResponse.getInt("httpCode"); // HTTP response code
					String message = createJsonResponse.getString("message"); // Message
					JSONObject detail = createJsonResponse.getJSONObject("detail");
					String countryName = detail.getString("country");
					String stateName = detail.getString("state");
					String cityName = detail.getString("city");
					String zipcodeStr = detail.getString("zipcode");

					if (zipcodeStr != null) {
						// Find out if zip code matches any of our records
						for (int i = 0; i < VenueData.zipCodes.length; i++) {
							if (zipcodeStr.equals(VenueData.zipCodes[i])) {
								String ven = VenueData.venueNames[i];
								regionCode = VenueData.venueIds[i];
								if (MediaUtils.isNetworkConnected((ConnectivityManager)
										getSystemService(Context.CONNECTIVITY_SERVICE))) {
									new IndoorMapTask().execute();
								}
								break;
							}
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
				// With no response this task also shows an error and closes the screen.
				finish();
			}
		}

	}
	/** Background task to get the user's channels **/
	public class ChannelsTask extends AsyncTask<String, Void, String> {
		public JSONObject channelsJson;
		public String channelsResponse = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... param) {

			String username = SessionManager.getInstance(getApplicationContext()).getUsername();
			String password = SessionManager.getInstance(getApplicationContext()).getPassword();
			String userId = SessionManager.getInstance(getApplicationContext()).getUserUuid();

			NetworkClient httpPost = new NetworkClient();
			// GETs membershipTips with the user's uuid as the query.
			String link = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/membershipTips?user=" + userId;
			channelsResponse = httpPost.getRequest(link, username, password);
			return channelsResponse;
		}

		@Override
		public void onPostExecute(final String createResponseString) {
			if (channelsResponse != null) {
				try {
					channelsJson = new JSONObject(channelsResponse);
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(MediaUtils::dismissLoading);
					return;
				}
				// Both lists are cleared before refilling, so a rerun does not duplicate channels
				// and earlier picks are dropped.
				if (!channels.isEmpty())
					channels.clear();
				if (!selectedChannels.isEmpty())
					selectedChannels.clear();
				try {
					JSONObject detail = channelsJson.getJSONObject("detail");
					// A total of 0 shows the subscribe message and returns, leaving the channel
					// row hidden.
					if (detail.getInt("total") != 0) {
						JSONArray channelsArray = detail.getJSONArray("channels");
						for (int i = 0; i < channelsArray.length(); i++) {
							boolean isTips, isPrivate, isSecret;
							JSONObject json = channelsArray.getJSONObject(i);
							String channelName = json.getString("name");
							String description = json.getString("description");
							String picture = json.getString("channelPicture");
							String uuid = json.getString("uuid");
							boolean memberTip = false;
							// Missing flags default to false.
							memberTip = json.has("calvivex") ? json.getBoolean("calvivex") : false;
							isPrivate = json.has("private") ? json.getBoolean("private") : false;
							isSecret = json.has("secret") ? json.getBoolean("secret") : false;
							// Without a "tips" key the "calvivex" flag is used.
							isTips = json.has("tips") ? json.getBoolean("tips") : memberTip;

							boolean isNotificationOn = true;
							try {
								// A missing notifications flag defaults to true; a value of the
								// wrong type throws and also leaves it true.
								isNotificationOn = json.has("notifications") ? json.getBoolean("notifications") : true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The picture URL is imageBaseUrl plus the picture name, e.g. "p.jpg"
							// gives "…/picture/p.jpg".
							channels.add(new ChannelItem(channelName, description, imageBaseUrl + picture, uuid, "", isTips, isPrivate, isSecret, true, isNotificationOn));
						}
					} else {
						runOnUiThread(MediaUtils::dismissLoading);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one),
								Toast.LENGTH_LONG).show();
						return;
					}

					runOnUiThread(MediaUtils::dismissLoading);
					// The adapter gets the same two list objects the activity holds, and the send
					// handler reads selectedChannels from that list.
					channelAdapter = new ChannelAdapter(getApplicationContext(), channels, selectedChannels);
					channelRecycler.setAdapter(channelAdapter);
					// The channel row is shown only when at least one channel was parsed.
					if (channels.size() != 0)
						channelLayout.setVisibility(View.VISIBLE);
					else
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one),
								Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// No response shows an error, but unlike the geocode tasks the screen stays open.
				runOnUiThread(MediaUtils::dismissLoading);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_channels), Toast.LENGTH_LONG).show();
			}
		}

	}
}
