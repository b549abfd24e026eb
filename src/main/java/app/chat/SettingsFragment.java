/*
 * Settings tab fragment. onCreateView inflates the layout and fills in the account email, app
 * version, public-camera state, maximum video length and outbox count, then registers the fragment
 * itself as click listener for the settings rows. onClick then opens another screen, logs out,
 * shares the app, or picks a page title and address that it opens in WebviewLoader when the
 * network is up. activity, appContext and outboxCountView are set in onCreateView, so onClick,
 * onResume and updateOutboxCount rely on onCreateView having run first.
 */
package app.chat;

import com.calvivex.app.Maps.WebviewLoader;
import com.calvivex.app.Notifications.NotificationSettingsPage;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.calvivex.app.InitialPages.ChangePasswordScreen;
import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.Outbox.OutboxScreen;
import com.calvivex.app.R;

import app.outbox.OutboxItem;
import app.media.util.MediaUtils;
import app.service.ApiConstants;
import app.service.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    public static String boolFlag = "false";
    public FragmentActivity activity;
    public Context appContext;
    public ToggleButton publicCameraToggle;
    /**
     * Set in onCreateView; updateOutboxCount writes the count into it on each resume.
     */
    public TextView outboxCountView;
    public TextView verifyMobileView;
    public View rootView;

    public final void updateOutboxCount() {
        // The outbox is stored as one JSON string in SessionManager; Gson parses it into a list,
        // and the anonymous TypeToken subclass keeps List<OutboxItem> readable at runtime.
        ArrayList<OutboxItem> itemsRecords = (ArrayList<OutboxItem>) new Gson().fromJson(SessionManager.getInstance(this.appContext).getOutboxJson(), new TypeToken<List<OutboxItem>>() {
        }.getType());
        // A null parse result and an empty list both show 0; e.g. a stored list of three items
        // shows 3.
        if (itemsRecords == null || itemsRecords.size() <= 0) {
            this.outboxCountView.setText(String.valueOf(0));
        } else {
            this.outboxCountView.setText(String.valueOf(itemsRecords.size()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog on the UI thread of requireActivity().
        requireActivity().runOnUiThread(MediaUtils::dismissLoading);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count is refreshed on every onResume call, not only when the view is built.
        updateOutboxCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already placed in the menu, so this tab shows an empty options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view kept from an earlier call is detached from its parent before this.rootView is
        // replaced by a fresh inflation.
        View view = this.rootView;
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        try {
            // The keyboard stays closed when the tab opens.
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            this.rootView = inflater.inflate(R.layout.tab_settings, container, false);
            this.activity = getActivity();
            Context m = getContext();
            this.appContext = m;
            PackageInfo pInfo = null;
            try {
                // Flag 0 asks only for basic package data; versionName feeds the version line
                // below.
                pInfo = m.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = pInfo.versionName;
            LinearLayout frequentlyAskedQuestion = (LinearLayout) this.rootView.findViewById(R.id.frequently_asked_question);
            LinearLayout termsOfUse = (LinearLayout) this.rootView.findViewById(R.id.terms_of_use);
            LinearLayout privacyPolicy = (LinearLayout) this.rootView.findViewById(R.id.privacy_policy);
            LinearLayout rulesOfConduct = (LinearLayout) this.rootView.findViewById(R.id.rules_of_conduct);
            LinearLayout disclaimer = (LinearLayout) this.rootView.findViewById(R.id.disclaimer);
            LinearLayout shareApp = (LinearLayout) this.rootView.findViewById(R.id.share_application);
            LinearLayout logoutAction = (LinearLayout) this.rootView.findViewById(R.id.logout_action);
            LinearLayout changePasswordAction = (LinearLayout) this.rootView.findViewById(R.id.change_password);
            LinearLayout geofencesLayout = (LinearLayout) this.rootView.findViewById(R.id.geofences_layout);
            LinearLayout outboxLayout = (LinearLayout) this.rootView.findViewById(R.id.outbox_layout);
            this.outboxCountView = (TextView) this.rootView.findViewById(R.id.outboxCount);
            TextView userEmail = (TextView) this.rootView.findViewById(R.id.user_email);
            this.publicCameraToggle = (ToggleButton) this.rootView.findViewById(R.id.public_camera_toggle);
            TextView maxVideoDuration = (TextView) this.rootView.findViewById(R.id.txtMaxVideoDuration);
            TextView versionText = (TextView) this.rootView.findViewById(R.id.versioninfo);
            this.verifyMobileView = (TextView) this.rootView.findViewById(R.id.verify_mobile);
            TextView notificationSettings = (TextView) this.rootView.findViewById(R.id.notificationtextView);
            // The mobile-verification entry starts hidden; its click listener is still attached
            // after the try block.
            this.verifyMobileView.setVisibility(View.GONE);
            updateOutboxCount();
            // Joins the version label and versionName with a single space.
            versionText.setText(String.format("%s %s", new Object[]{getResources().getString(R.string.version), version}));
            this.publicCameraToggle.setChecked(SessionManager.getInstance(this.activity).isPublicCameraEnabled());
            userEmail.setText(SessionManager.getInstance(this.activity).getUserEmail());
            // max_video_length is used as a format string taking the stored maximum duration as
            // its single integer argument.
            maxVideoDuration.setText(String.format(getString(R.string.max_video_length), new Object[]{Integer.valueOf(SessionManager.getInstance(this.activity).getMaxVideoDuration())}));
            // All eleven rows share one listener, this fragment; onClick tells them apart by view
            // id.
            frequentlyAskedQuestion.setOnClickListener(this);
            termsOfUse.setOnClickListener(this);
            privacyPolicy.setOnClickListener(this);
            rulesOfConduct.setOnClickListener(this);
            disclaimer.setOnClickListener(this);
            shareApp.setOnClickListener(this);
            logoutAction.setOnClickListener(this);
            changePasswordAction.setOnClickListener(this);
            geofencesLayout.setOnClickListener(this);
            outboxLayout.setOnClickListener(this);
            notificationSettings.setOnClickListener(this);
        } catch (InflateException e2) {
        }
        this.verifyMobileView.setOnClickListener(new VerifyMobileClickListener(this));
        // The toggle's checked state is set from SessionManager before this listener is attached,
        // so that initial setChecked does not reach LocationCheckChangeListener.
        this.publicCameraToggle.setOnCheckedChangeListener(new LocationCheckChangeListener(this));
        return this.rootView;
    }

    /**
     * Hides the soft keyboard once the view exists, using the fragment view's window token; this
     * backs up the SOFT_INPUT_STATE_ALWAYS_HIDDEN mode set in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        Intent dashboard;
        // Only the web-page cases set a non-empty webViewUrl; every other case leaves it empty, so
        // the block after the switch does nothing for them.
        String webViewTitle = null;
        String webViewUrl = "";
        switch (view.getId()) {
            case R.id.change_password:
                dashboard = new Intent(this.activity, ChangePasswordScreen.class);
                startActivity(dashboard);
                break;
            case R.id.disclaimer:
                webViewTitle = getResources().getString(R.string.disclaimer);
                webViewUrl = "https://www.examplecorp.example/disclaimer";
                break;
            case R.id.frequently_asked_question:
                webViewTitle = getResources().getString(R.string.faq);
                webViewUrl = "https://www.examplecorp.example/faq";
                break;
            // The fragment's context must implement GeofenceNavigator, or this cast throws
            // ClassCastException.
            case R.id.geofences_layout:
                ((GeofenceNavigator) this.appContext).openGeofences();
                break;
            case R.id.logout_action:
                // The session is cleared before SignInPage starts; NEW_TASK with CLEAR_TASK drops
                // the existing task, so Back cannot return to the logged-in screens.
                SessionManager.getInstance(this.activity).clearSession();
                dashboard = new Intent(this.activity, SignInPage.class);
                dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(dashboard);
                break;
            case R.id.notificationtextView:
                dashboard = new Intent(this.activity, NotificationSettingsPage.class);
                startActivity(dashboard);
                break;
            case R.id.outbox_layout:
                dashboard = new Intent(this.activity, OutboxScreen.class);
                startActivity(dashboard);
                break;
            case R.id.privacy_policy:
                webViewTitle = getResources().getString(R.string.privacy_policy);
                webViewUrl = "https://www.examplecorp.example/privacy";
                break;
            case R.id.rules_of_conduct:
                webViewTitle = getResources().getString(R.string.rules_of_couduct);
                webViewUrl = "https://www.examplecorp.example/rules";
                break;
            case R.id.share_application:
                // Sends the recommendation text plus ApiConstants.shareUrl through a chooser. Any
                // exception, such as no app handling the intent, is swallowed and nothing else
                // happens.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Examplecorp:");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.recommend) + "\n\n") + ApiConstants.shareUrl);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app)));
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.terms_of_use:
                webViewTitle = getResources().getString(R.string.terms_of_use);
                webViewUrl = "https://www.examplecorp.example/terms";
                break;
        }
        // A page opens only when MediaUtils.isNetworkConnected returns true. Otherwise the
        // no-internet dialog shows and nothing opens.
        if (!webViewUrl.trim().isEmpty()) {
            if (!MediaUtils.isNetworkConnected((ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                MediaUtils.showNoInternetDialog(getContext());
                return;
            }
            // WebviewLoader receives the source tag, address and title as the extras From, url and
            // title.
            dashboard = new Intent(getContext(), WebviewLoader.class);
            dashboard.putExtra("From", "SettingsPage");
            dashboard.putExtra("url", webViewUrl);
            dashboard.putExtra("title", webViewTitle);
            startActivity(dashboard);
        }
    }

    /**
     * Implemented by the context hosting this fragment; the geofences row calls openGeofences on
     * it.
     */
    public interface GeofenceNavigator {
        void openGeofences();
    }
}
