/*
 * Runs the dialer's main screen: a three-page pager (chats at 0, contacts at 1, call logs at 2)
 * kept in step with a tab bar, plus a side drawer of account actions. onCreate starts the
 * background services, binds the dialer service, builds the tabs and pager, and registers two
 * local broadcast receivers. It then routes any chat or call request carried by the launching
 * intent, and onNewIntent repeats that routing for later intents. The tab and page callbacks share
 * selectedTab, which also decides the floating button, the search target and which selection list
 * the contextual delete mode acts on. onDestroy unregisters the receivers, then unbinds and stops
 * the dialer service.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.account.SettingsActivity;
import com.elvalio.itelmobiledialer.account.EditProfileActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.GsmCallForwarding;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.measurement.internal.SignalBus;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.account.AboutActivity;
import com.elvalio.itelmobiledialer.customview.LockableViewPager;
import com.elvalio.itelmobiledialer.home.PhoneBookFragment;
import com.elvalio.itelmobiledialer.home.RecentCallsFragment;
import com.elvalio.itelmobiledialer.ims.ChatListFragment;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.recharge.BalanceSettingActivity;
import com.elvalio.itelmobiledialer.recharge.WebViewActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceConnection;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.ChatUtil;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.CallLogDao;

import app.ui.adapter.FragmentListPagerAdapter;
import app.autostart.AutoStartHelper;
import broadcast.LocalBroadcaster;
import callback.ChatSelectionListener;
import contract.ControlListener;
import contract.FilterableFragment;
import app.dialer.listeners.CallForwardingOffCallback;
import app.dialer.listeners.ConfirmDialogClickListener;
import app.dialer.listeners.DashboardDismissListener;
import app.dialer.listeners.DismissDialogClickListener;
import app.dialer.listeners.CancelLogoutClickListener;
import app.dialer.listeners.GsmForwardingCallback;
import app.dialer.listeners.GsmForwardingToggleListener;
import app.dialer.listeners.JsonResponseCallback;
import app.dialer.listeners.LanguageChangeDialogListener;
import app.dialer.listeners.NewVersionCheckListener;
import app.dialer.listeners.NoOpDismissListener;
import app.dialer.listeners.OpenChatClickListener;
import app.dialer.listeners.OpenDialPadClickListener;
import app.dialer.listeners.PresenceDialogClickListener;
import app.dialer.listeners.ShareAppClickListener;
import app.dialer.listeners.VersionCheckTask;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import app.fileupload.AuthManager;
import com.elvalio.api.fileApi.FormDataType;
import intents.IntentFactory;
import app.locale.LanguageTables;
import messaging.MessageDatabase;
import notifications.NotificationHelper;
import app.prefs.LanguagePrefs;
import app.prefs.Prefs;
import app.prefs.UserPrefs;
import repository.ChatRepository;
import status.StatusAdapter;
import status.StatusItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * One instance takes tab, pager, click, chat-selection and control callbacks. The fragments report
 * row selections back through toggleChatSelection and toggleCallLogSelection, and the action mode
 * those calls start reads the activity's lists directly.
 */
public class DashboardActivity extends BaseActivity implements ChatSelectionListener, TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, Controllable,
        ControlListener, View.OnClickListener {
    /**
     * Set when the first item of a selection is toggled and finished on any tab or page change.
     * Once a selection list is non-empty, the toggle methods call it without a null check.
     */
    public ActionMode actionMode;
    /**
     * Holds the fragments in the order chats, contacts, call logs. onQueryTextChange indexes its
     * fragments list by selectedTab, so this order must match the order the tabs are added in
     * onCreate.
     */
    public FragmentListPagerAdapter mSectionsPagerAdapter;
    public DrawerLayout mDrawerLayout;
    public TextView balanceText;
    public TextView callForwardText;
    public TextView onlineStatusText;
    public LinearLayout settingsLayout;
    public SharedPreferences prefs;
    public LockableViewPager mViewPager;
    public TabLayout mTabLayout;
    public ImageView fabButton;
    public RelativeLayout dialpadLayout;
    public LinearLayout balanceLayout;
    public TextView balanceLabel;
    public View deleteAccountLayout;
    public TextView chatsBadge;
    public TextView callsBadge;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    public ProgressDialog mProgressDialog;
    public TabLayout.Tab callsTab;
    public TabLayout.Tab chatsTab;
    public TabLayout.Tab contactsTab;
    public RecentCallsFragment callLogFragment;
    public ChatListFragment chatListFragment;
    public PhoneBookFragment contactsFragment;
    public LinearLayout languageLayout;
    /**
     * Index of the current page: 0 chats, 1 contacts, 2 call logs. onTabSelected and
     * onPageSelected write it; updateFabForTab, search filtering and ActionModeCallback read it.
     */
    public int selectedTab = 0;
    public Intent dialerServiceIntent;
    /**
     * Registered in onCreate for the dashboard and dialpad actions. Extras are tested in a fixed
     * order and only the first matching key is handled, so an intent carrying both "exit" and
     * "startcall" only exits.
     */
    public BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Exit path: if the service is connected, a message goes to its handler and the
                // binding is released before the activity finishes. With no connection, it just
                // finishes.
                if (extras.containsKey("exit")) {

                    if (dialerConnection != null && dialerConnection.getService() != null) {

                        // Obtaining the message from the service's own handler targets it at that
                        // handler. The what value is passed through unchanged.
                        Message msg = dialerConnection.getService().handler.obtainMessage();
                        msg.what = 7;
                        dialerConnection.getService().handler.sendMessage(msg);

                        // The message is sent while the connection still returns the service, and
                        // the binding is released only after that.
                        dialerConnection.unbind();
                    }
                    finish();

                } else if (extras.containsKey("app.intent.call")) {
                } else if (extras.containsKey("check_for_update")) {
                    // Posting runs the check on the main thread after onReceive returns, not
                    // inside the receiver.
                    uiHandler.post(new VersionCheckTask(DashboardActivity.this));
                } else if (extras.containsKey("startcall")) {
                    String callNumber = extras.getString("startcall");
                    // Forwards the number to the dialer as a startcall action over the same local
                    // broadcaster.
                    sendDialerAction("startcall", callNumber);
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                } else if (extras.containsKey("changestatus")) {
                } else if (extras.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") && extras.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
                    // This branch and the next both only recount the badges. Testing both keys
                    // first gives the same result as either key alone.
                    refreshBadgeCounts();
                } else if (extras.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") || extras.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
                    refreshBadgeCounts();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    // Reloads the drawer header, the balance texts and the presence label.
                    refreshProfileAndBalance();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    // The status is compared with the localized "registered" string. Any other
                    // value counts as not connected and shows the snackbar. The snackbar exists
                    // only if onCreate found the SIP layer unregistered, so when it is null
                    // neither branch does anything.
                    String updateStatus = extras.getString("com.elvalio.itelmobiledialer.message.update_display_status");
                    Timber.d("UPDATE_DISPLAY_STATUS " + updateStatus);
                    if (updateStatus.compareTo(getResources().getString(R.string.registered)) == 0) {
                        if (connectionSnackbar != null && connectionSnackbar.isShown()) {
                            connectionSnackbar.dismiss();
                        }

                    } else {
                        if (connectionSnackbar != null && !connectionSnackbar.isShown()) {
                            connectionSnackbar.show();
                        }
                    }
                }
            }
        }
    };
    public TextView nameText;
    public LinearLayout shareLayout;
    public TextView editProfileText;
    public ImageView profileImage;
    public LinearLayout callForwardLayout;
    public LinearLayout aboutLayout;
    public LinearLayout logoutLayout;
    public RelativeLayout statusLayout;
    public SwitchCompat gsmForwardingSwitch;
    public TextView languageText;
    public boolean backPressedOnce = false;
    public AlertDialog updateDialog2 = null;
    /**
     * Of the two actions registered for it, only the initiate action acts, by scheduling the
     * one-time first history request.
     */
    public BroadcastReceiver imHistoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("GENERIC_HISTORY_RECEIVED_ACTION".equals(action)) {
            } else if ("INITIATE_IM_MAIN_HISTORY_REQUEST_ACTION".equals(action)) {
                scheduleFirstRequest();
            }
        }
    };
    /**
     * Created in onCreate with the no-argument constructor on the main thread, so every post
     * through it runs on the main thread. onCreate creates it before registering the receivers
     * that post through it.
     */
    public Handler uiHandler;
    /**
     * Cached copy of the stored presence, reloaded from UserPrefs before each use.
     */
    public String presenceStatus = "Offline";
    /**
     * Call-log ids picked in selection mode. They are boxed Integers, so removal has to be done by
     * value.
     */
    public ArrayList<Integer> selectedCallLogIds = new ArrayList<Integer>();
    public ArrayList<String> selectedChatIds = new ArrayList<String>();

    public DashboardActivity() {
    }

    /**
     * Created and bound in onCreate. It is unbound in onDestroy and in the exit broadcast branch.
     */
    public DialerServiceConnection dialerConnection = null;
    /**
     * Created only when the SIP layer is unregistered at creation time. Its duration of -2 is
     * Snackbar.LENGTH_INDEFINITE, so it stays until dismissed by a registered status update.
     */
    public Snackbar connectionSnackbar;

    /**
     * Sends the permanent-delete request with an empty form map through AuthManager, and
     * JsonResponseCallback handles the reply. When offline, the request is skipped and the same
     * callback gets onFailure with the connection error string, so success and failure end in one
     * place.
     */
    public static void requestPermanentDelete(DashboardActivity context) {
        final DashboardActivity activity = context;
        JsonResponseCallback onDeleteRequestFinish = new JsonResponseCallback(activity);
        if (NetworkUtil.isConnected(AppConfig.getInstance().context)) {
            AuthManager.getInstance().sendRequest("api/pinPermanentDeleteAPI.jsp", new HashMap<>(), FormDataType.BODY_FORM_DATA, null, onDeleteRequestFinish, 0, false);
        } else {
            onDeleteRequestFinish.onFailure(AppStrings.getString(R.string.error_connection_to_signup_server_failed));
        }
    }

    /** GSM forwarding is off (or could not be switched off): the account deletion goes on. */
    public static void afterForwardingDeactivation(DashboardActivity activity) {
        requestPermanentDelete(activity);
    }

    /**
     * Entry point for the version-check listeners, which hold the activity. It just opens the
     * update dialog.
     */
    public static void onNewVersionAvailable(DashboardActivity activity) {
        showUpdateDialog(activity);
    }

    /**
     * Builds a new update dialog only when none exists or the stored one is not showing, so
     * repeated version checks from onResume and broadcasts do not stack dialogs.
     */
    public static void showUpdateDialog(DashboardActivity activity) {
        Dialog currentDialog = activity.updateDialog2;
        if (currentDialog == null || !currentDialog.isShowing()) {

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialogue_update_dialer, null);
            builder.setView(dialogView);

            Button positiveButton = dialogView.findViewById(R.id.update_button);
            Button negetiveButton = dialogView.findViewById(R.id.dont_update_button);

            CheckBox dontAskAgain = dialogView.findViewById(R.id.dont_ask_again_button);
            // The dialog is stored on the activity before show, so the next showUpdateDialog call
            // finds it showing and returns.
            activity.updateDialog2 = builder.create();
            activity.updateDialog2.setCanceledOnTouchOutside(false);
            positiveButton.setOnClickListener(new ShareAppClickListener(activity));
            negetiveButton.setOnClickListener(new DismissDialogClickListener(activity));
            dontAskAgain.setOnCheckedChangeListener(new NewVersionCheckListener(activity));
            // It cannot be cancelled by back or by an outside touch, so it only closes through one
            // of its buttons.
            activity.updateDialog2.setCancelable(false);
            activity.updateDialog2.show();

        }
    }

    /**
     * Ends any selection first, while selectedTab still names the old tab, so the action-mode
     * teardown clears that tab's list. When onPageSelected triggered this call, the pager is
     * already on the tab, so the inner block is skipped and no second page change happens.
     */
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {

        if (actionMode != null) {
            actionMode.finish();
        }

        if (mViewPager.getCurrentItem() != tab.getPosition()) {
            // Rebuilds the options menu, which runs onPrepareOptionsMenu again for the new page.
            invalidateOptionsMenu();

            selectedTab = tab.getPosition();
            mViewPager.setCurrentItem(selectedTab);

            // The search field may hold focus from the previous page. HIDE_IMPLICIT_ONLY closes
            // the keyboard only if it was not opened explicitly.
            if (searchView != null) {
                searchView.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            updateFabForTab();
        }

        // This runs on every selection of the tab, including from a swipe. Opening chats marks all
        // chat logs read, and opening call logs drops any stale call-log selection.
        if (tab.getPosition() == 0) {
            ChatLogManager.getInstance(this).markAllRead();
            selectedChatIds.clear();
        }
        if (tab.getPosition() == 2) {
            selectedCallLogIds.clear();
        }
    }

    /**
     * Chats and contacts show the floating button with their own icon and hide the dialpad bar.
     * Call logs hide the button and show the dialpad bar. Any other selectedTab value leaves both
     * views as they were.
     */
    public final void updateFabForTab() {
        switch (selectedTab) {
            case 0: // Chats
                fabButton.setVisibility(View.VISIBLE);
                dialpadLayout.setVisibility(View.GONE);
                fabButton.setImageResource(R.drawable.ic_add_golden_24dp);
                break;
            case 1: // Contacts
                fabButton.setVisibility(View.VISIBLE);
                dialpadLayout.setVisibility(View.GONE);
                fabButton.setImageResource(R.drawable.ic_fab_add_contact);
                break;
            case 2: // Call Logs
                fabButton.setVisibility(View.GONE);
                dialpadLayout.setVisibility(View.VISIBLE);
                fabButton.setImageResource(R.drawable.ic_add_golden_24dp);
                break;
        }
    }

    /**
     * Runs the first history request only once per install, tracked by first_request_made. The
     * flag is written only when the delayed task runs, so calls made within those 5000 ms each
     * post their own task. onCreate and imHistoryReceiver both call it.
     */
    public final void scheduleFirstRequest() {
        if (getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("first_request_made", false)) {

        } else {
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit();
                    // commit writes the flag synchronously, before the broadcast goes out.
                    editor.putBoolean("first_request_made", true).commit();
                    sendFirstRequestIntent();
                }
            }, 5000);
        }
    }

    private void sendFirstRequestIntent() {
        // The end time is sent as the string "-1", not as a number.
        Intent intent = new Intent("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
        intent.putExtra("MAIN_HISTORY_END_TIME", "-1");
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Wraps an action name and its string argument in a dialer GUI intent and broadcasts it
     * locally. The same path carries startcall, startims, startgroupims and STOP_SERVICE.
     */
    public final void sendDialerAction(String action, String extra) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", action, extra);
        sendGuiIntent(intent);
    }

    private void sendGuiIntent(Intent intent) {
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Compares the stored status with the new one. Only on a change does it store the new status,
     * signal "changestatus" and update the label. An equal status does nothing, not even a signal.
     */
    public final void setPresenceStatus(String new_status) {
        presenceStatus = UserPrefs.getPresenceStatus();
        Timber.e("current status in dashboard: " + presenceStatus + " new status in dashboard: " + new_status);

        if (!presenceStatus.equals(new_status)) {
            UserPrefs.putString("presence_status", new_status);

            SignalBus.send("changestatus");
            // Shows the stored string as written, unlike refreshProfileAndBalance, which maps it
            // to a localized label.
            onlineStatusText.setText(UserPrefs.getPresenceStatus());
        }
    }

    /**
     * The chat badge uses the unseen-message count string: null or "0" after trimming, such as " 0
     * ", hides it with GONE, and "3" shows "3". The call badge hides with INVISIBLE, keeping its
     * space. Any exception is printed and leaves both badges unchanged.
     */
    public final void refreshBadgeCounts() {
        try {
            String unseenMessageCount = MessageDatabase.getInstance(this).getUnseenMessageCount();
            if (unseenMessageCount == null || unseenMessageCount.trim().equals("0")) {
                chatsBadge.setVisibility(View.GONE);
            } else {
                chatsBadge.setVisibility(View.VISIBLE);
                chatsBadge.setText(unseenMessageCount);
            }
            int missedCallCount = NotificationHelper.getBadgeCount();

            if (missedCallCount != 0) {
                // INFO: setting missed call count
                callsBadge.setVisibility(View.VISIBLE);
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so 12
                // always shows as "12".
                callsBadge.setText(String.format(Locale.ENGLISH, "%d", missedCallCount));
            } else {
                // INFO: missed call count zero
                callsBadge.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the drawer header from preferences: picture, name, balance, presence, language and
     * forwarding state. It also wires the drawer click targets. onResume calls it and so does the
     * balance broadcast, so each run must be repeatable.
     */
    public final void refreshProfileAndBalance() {
        String fullName = UserPrefs.getFullName();
        String propic = ChatNumberLookups.profilePicturePath(this, null);

        String text = UserPrefs.cachedText;
        Bitmap bitmapImage;

        // A stored picture path is decoded first. A missing path or a file that decodes to null
        // falls back to the bundled person drawable, so bitmapImage is non-null before it is
        // measured below.
        if (propic != null) {
            bitmapImage = BitmapFactory.decodeFile(propic);
        } else {
            Resources res = getResources();
            bitmapImage = BitmapFactory.decodeResource(res, R.drawable.person);
        }
        if (bitmapImage == null) {
            bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.person);
        }
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmapImage);
        // Radius is the larger side divided by 2.5, so a 200 by 150 bitmap gets 80 px corners,
        // close to a circle.
        circularBitmapDrawable.setCornerRadius(Math.max(bitmapImage.getWidth(), bitmapImage.getHeight()) / 2.5f);
        profileImage.setImageDrawable(circularBitmapDrawable);
        nameText.setText(fullName);
        // The same cached balance text goes to both the header and the balance row, each with a
        // leading space.
        balanceText.setText(" " + text);
        balanceLabel.setText(" " + text);
        presenceStatus = UserPrefs.getPresenceStatus();
        // Case-insensitive match. Any value other than Offline, Away or Busy, including Online or
        // an unknown string, shows as online.
        if (presenceStatus.equalsIgnoreCase("Offline")) {
            onlineStatusText.setText(R.string.offline);
        } else if (presenceStatus.equalsIgnoreCase("Away")) {
            onlineStatusText.setText(R.string.away);
        } else if (presenceStatus.equalsIgnoreCase("Busy")) {
            onlineStatusText.setText(R.string.busy);
        } else {
            onlineStatusText.setText(R.string.online);
        }
        String language = "English";
        try {
            // The stored index picks from the same name array the language dialog lists. A bad
            // index or any other failure keeps "English".
            language = LanguageTables.getLanguageNames()[LanguagePrefs.prefs.getInt("language", 0)];
        } catch (Exception e) {
            // keep the default language name
        }
        languageText.setText(language);
        // The label depends only on IS_ENABLED_CALL_FORWARDING: the CALL_FORWARDING value read
        // here is replaced in both branches below.
        String callForwardingStatus = Prefs.getString("CALL_FORWARDING", getString(R.string.Disabled));

        boolean isEnabled = Prefs.getBoolean("IS_ENABLED_CALL_FORWARDING", false);

        if (isEnabled) {
            callForwardingStatus = getString(R.string.Enabled);
        } else {
            callForwardingStatus = getString(R.string.Disabled);
        }

        editProfileText.setText(getString(R.string.edit));
        callForwardText.setText(callForwardingStatus);

        // The drawer listeners are attached here, not in onCreate. Items respond after the first
        // onResume, and setting them again on later refreshes only replaces the same listener.
        editProfileText.setOnClickListener(this);
        statusLayout.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        callForwardLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        deleteAccountLayout.setOnClickListener(this);

        // Asks for a fresh balance. The answer arrives through broadcasts, not as a return value.
        IntentUtil.DialerGuiIntentSender.sendIntent(IntentUtil.IntentType.UPDATE_BALANCE, null, null);
    }

    /**
     * The first id starts the contextual mode. Later ids are added, or removed if already present,
     * and the title shows the new count. Example: pick 5 starts the mode, pick 8 gives "…   2",
     * and un-picking 5 then 8 reaches 0 and finishes the mode, whose teardown clears the lists.
     */
    @Override
    public final void toggleCallLogSelection(int id) {
        if (selectedCallLogIds.size() == 0) {
            selectedCallLogIds.add(id);
            actionMode = startActionMode(new ActionModeCallback());
        } else {
            if (!selectedCallLogIds.contains(id)) {
                selectedCallLogIds.add(id);
                actionMode.setTitle(getString(R.string.choose_call_logs) + "   " + Integer.toString(selectedCallLogIds.size()));
            } else {
                // Integer.valueOf makes this remove(Object), removing the id itself rather than
                // the element at index id.
                selectedCallLogIds.remove(Integer.valueOf(id));
                actionMode.setTitle(getString(R.string.choose_call_logs) + "   " + Integer.toString(selectedCallLogIds.size()));
                if (selectedCallLogIds.size() < 1) {
                    actionMode.finish();
                }
            }
        }
    }

    /**
     * Same flow as the call-log toggle, but with string chat ids and the chat title.
     * remove(String) already removes by value.
     */
    @Override
    public final void toggleChatSelection(String id) {
        if (selectedChatIds.size() == 0) {
            selectedChatIds.add(id);
            actionMode = startActionMode(new ActionModeCallback());
        } else {
            if (!selectedChatIds.contains(id)) {
                selectedChatIds.add(id);
                actionMode.setTitle(getString(R.string.choose_chat_logs) + "   " + Integer.toString(selectedChatIds.size()));
            } else {
                selectedChatIds.remove(id);
                actionMode.setTitle(getString(R.string.choose_chat_logs) + "   " + Integer.toString(selectedChatIds.size()));
                if (selectedChatIds.size() < 1) {
                    actionMode.finish();
                }
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swipe path: ends any selection while selectedTab still holds the old page, then records the
     * new page. select() calls onTabSelected, which finds the pager already there and only runs
     * its per-tab clearing.
     */
    @Override
    public final void onPageSelected(int position) {
        if (actionMode != null) {
            actionMode.finish();
        }
        selectedTab = position;
        mTabLayout.getTabAt(position).select();
        updateFabForTab();
    }

    public final void onPagerReset() {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Opens the settings screen. The View parameter fits the click-handler signature and is not
     * read.
     */
    public void handleSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onControlRequest(Controllable.ControlRequestType type) {

    }

    /**
     * Codes 1 and 2 show a timeout toast through uiHandler, so the toast is made on the main
     * thread whatever thread calls in. Codes 3 and 4 are only logged, and any other code is
     * ignored.
     */
    @Override
    public final void onRequestResult(int res) {

        switch (res) {
            case 1:
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(DashboardActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Timber.d("First request failed");
                break;
            case 2:
                Timber.d("Second Request failed");
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(DashboardActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 3:
                Timber.d("Parse Failure");
                break;
            case 4:
                Timber.d("Parse SUCCESS");
                break;
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Request 3232 with RESULT_OK shows a sent toast. Request 140 is consumed here without calling
     * super. All other requests go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult in Dashboard activity (" + requestCode + "," + resultCode + "," + data);
        if (requestCode == 3232) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.sent_successful), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode != 140) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A press with the drawer open only closes the drawer and does not arm the exit. With the
     * drawer closed, the first press arms backPressedOnce and shows a hint. A second press within
     * 1500 ms broadcasts exit.
     */
    @Override
    public final void onBackPressed() {
        if (backPressedOnce) {
            boolean cflag = NetworkUtil.connectedFlag;
            // Goes to the dashboard action that dashboardReceiver listens on, carrying an exit
            // extra built by IntentFactory, which leads to its unbind-and-finish branch.
            Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dashboardintent", "exit", "exit");
            LocalBroadcaster.getInstance(getApplicationContext()).sendBroadcast(intent);

            // A second exit broadcast on its own action, carrying the extra directly. No receiver
            // in this activity registers this action.
            intent = new Intent("com.elvalio.itelmobiledialer.exitintent");
            intent.putExtra("exit", "exit");
            LocalBroadcaster.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            backPressedOnce = true;
            AppLog.showMessage(getString(R.string.pressBackAgain));
        }

        // Every press schedules its own reset. It runs on the main thread, so the flag
        // clears 1500 ms after each press.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 1500);
    }

    /**
     * Drawer items close the drawer, then run their action 500 ms later, so the drawer slides shut
     * before a screen or dialog opens. The status item does not close the drawer, and
     * delete-account acts at once without the delay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvEdit:
                mDrawerLayout.closeDrawers();
                // new Handler() made here is bound to the main looper, because click callbacks run
                // on the main thread.
                new Handler().postDelayed(() -> startActivity(new Intent(DashboardActivity.this, EditProfileActivity.class)), 500);
                break;
            case R.id.statusLayout:
                new Handler().postDelayed(() -> {

                    final ArrayList<StatusItem> statusList = new ArrayList<StatusItem>();
                    statusList.add(new StatusItem(getString(R.string.online), R.drawable.online_round));
                    statusList.add(new StatusItem(getString(R.string.away), R.drawable.away_round));
                    statusList.add(new StatusItem(getString(R.string.busy), R.drawable.busy_round));
                    statusList.add(new StatusItem(getString(R.string.offline), R.drawable.offline_round));

                    final StatusAdapter adapter = new StatusAdapter(DashboardActivity.this, statusList);

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DashboardActivity.this);

                    // Inside the lambda, this is still the activity, so the presence listener gets
                    // the activity, not the builder.
                    alertBuilder.setAdapter(adapter, new PresenceDialogClickListener(this));

                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }, 500);
                break;
            case R.id.shareLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitationText));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.complete_action_using)));

                }, 500);
                break;
            case R.id.settingLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    Intent settingIntent = new Intent(DashboardActivity.this, SettingsActivity.class);
                    DashboardActivity.this.startActivity(settingIntent);

                }, 500);
                break;
            case R.id.callForwardLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    startActivity(new Intent(DashboardActivity.this, CallForwardingActivity.class));

                }, 500);
                break;
            case R.id.aboutLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    startActivity(new Intent(DashboardActivity.this, AboutActivity.class));

                }, 500);
                break;
            case R.id.languageLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DashboardActivity.this);
                    // Lists the same language-name array that refreshProfileAndBalance indexes
                    // with the stored language preference.
                    alertBuilder.setItems(LanguageTables.getLanguageNames(), new LanguageChangeDialogListener(DashboardActivity.this));

                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                }, 500);
                break;
            case R.id.logoutLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(DashboardActivity.this);

                    alertBuilder.setTitle(getString(R.string.confirm));
                    alertBuilder.setMessage(getString(R.string.sureLogout));

                    // Again this inside the lambda is the activity. The positive button goes to
                    // the logout confirm listener, and the negative button only cancels.
                    alertBuilder.setPositiveButton(R.string.ok, new ConfirmDialogClickListener(this));
                    alertBuilder.setNegativeButton(R.string.neverMind, new CancelLogoutClickListener());

                    androidx.appcompat.app.AlertDialog alert = alertBuilder.create();
                    alert.show();

                }, 500);
                break;
            case R.id.balanceLayout:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(() -> {

                    Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
                    DashboardActivity.this.startActivity(intent);

                }, 500);
                break;
            // Asks before deleting. On OK it shows a progress dialog held in mProgressDialog and
            // first switches GSM call forwarding off. The deletion continues from
            // CallForwardingOffCallback, not from this method.
            case R.id.deleteAccountLayout:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.delete_this_account).setMessage(R.string.are_you_sure_you_want_to_delete_this_account)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mProgressDialog = ProgressDialog.show(DashboardActivity.this, AppStrings.getString(R.string.processing), AppStrings.getString(R.string.please_wait));

                                GsmCallForwarding.setEnabled(false, new CallForwardingOffCallback(DashboardActivity.this));
                            }
                        }).setNegativeButton(R.string.button_cancel, new DismissClickListener()).show();

                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the services start and the dialer binding begins before any view work.
     * uiHandler exists before anything posts to it. Badge views are found before the first badge
     * refresh, and receivers are registered before the launching intent is routed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_home);

        // Set on every creation: notifications are enabled, and BROADCAST_GROUP_ID is reset to
        // -99999.
        Prefs.putBoolean("USER_READY_FOR_NOTIFICATION", true);
        Prefs.putBoolean("SHOW_NOTIFICATION", true);
        Prefs.putInt("BROADCAST_GROUP_ID", -99999);
        AppLog.info("about broadcast  limit put" + Prefs.getInt("BROADCAST_GROUP_ID", -99000));
        int send = Prefs.getInt("BROADCAST_GROUP_ID", -99999);

        Intent intent1 = new Intent(this.getApplicationContext(), ContactManagerService.class);
        startService(intent1);

        // Started and then bound, so the service keeps running after unbind until stopService in
        // onDestroy.
        dialerServiceIntent = new Intent(this, DialerService.class);
        startService(dialerServiceIntent);
        dialerConnection = new DialerServiceConnection(this);
        dialerConnection.bind();

        Long aLong = System.currentTimeMillis();

        uiHandler = new Handler();

        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // f_launch defaults to true, so this block runs once. The autostart and protected-apps
        // prompts appear only on API 22 and below, but the flag is cleared on every API level, so
        // no later launch asks again.
        if (prefs.getBoolean("f_launch", true)) {

            // autostart permission prompts
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (AutoStartHelper.isAutoStartAvailable(this)) {
                    AutoStartHelper.showPermissionDialog(this, new DashboardDismissListener(this));
                } else if (AutoStartHelper.isProtectedAppsAvailable()) {
                    AutoStartHelper.showProtectedAppsDialog(this, NoOpDismissListener.INSTANCE);
                }
            }
            prefs.edit().putBoolean("f_launch", false).commit();
        }
        prefs.getBoolean("key_is_first_run_protected", true);
        // The push sticky service is started on every creation, and key_protected_is_destroyed is
        // rewritten to 200 each time.
        Intent protectedService = new Intent(this, PushStickyService.class);
        startService(protectedService);
        prefs.edit().putInt("key_protected_is_destroyed", 200).commit();

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // getSupportActionBar can be null, so the home-as-drawer button and empty title are set
        // only when a bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.home_with_brand_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);

        RelativeLayout profileHeader = findViewById(R.id.profileHeader);
        ScrollView drawerMenu = findViewById(R.id.left_drawer);
        nameText = findViewById(R.id.tvNameOfQuotee);
        statusLayout = findViewById(R.id.statusLayout);
        shareLayout = findViewById(R.id.shareLayout);
        callForwardLayout = findViewById(R.id.callForwardLayout);
        languageLayout = findViewById(R.id.languageLayout);
        aboutLayout = findViewById(R.id.aboutLayout);

        onlineStatusText = findViewById(R.id.tvOnlineStatus);
        profileImage = findViewById(R.id.ivProfilePicture);
        balanceText = findViewById(R.id.tvBalance);
        callForwardText = findViewById(R.id.tvCallForward);

        balanceText = findViewById(R.id.tvBalance);
        languageText = findViewById(R.id.tvLanguage);

        balanceLabel = findViewById(R.id.tvBalancet);
        settingsLayout = findViewById(R.id.settingLayout);

        balanceLayout = findViewById(R.id.balanceLayout);
        logoutLayout = findViewById(R.id.logoutLayout);

        findViewById(R.id.gsmLayout);
        deleteAccountLayout = findViewById(R.id.deleteAccountLayout);
        editProfileText = findViewById(R.id.tvEdit);
        gsmForwardingSwitch = findViewById(R.id.gsm_forwarding_switch);
        // The switch shows the stored gsm_forwarding value, which defaults to off when never
        // saved.
        boolean enabled = prefs.getBoolean("gsm_forwarding", false);
        gsmForwardingSwitch.setChecked(enabled);
        gsmForwardingSwitch.setOnClickListener(new GsmForwardingToggleListener(this));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        fabButton = findViewById(R.id.fab);
        fabButton.setOnClickListener(new OpenChatClickListener(this));

        dialpadLayout = findViewById(R.id.rl_dialpad);
        dialpadLayout.setOnClickListener(new OpenDialPadClickListener(this));

        mTabLayout = findViewById(R.id.tabLayout);

        // The tabs are created as calls, chats, contacts, but the add order below fixes their
        // positions as chats 0, contacts 1, calls 2. Those positions must match the adapter order
        // and the selectedTab cases.
        callsTab = mTabLayout.newTab();
        callsTab.setCustomView(R.layout.badge_tab_layout);

        chatsTab = mTabLayout.newTab();
        chatsTab.setCustomView(R.layout.badge_tab_layout);

        contactsTab = mTabLayout.newTab();
        contactsTab.setCustomView(R.layout.badge_tab_layout);

        mTabLayout.addTab(chatsTab);
        mTabLayout.addTab(contactsTab);
        mTabLayout.addTab(callsTab);

        TextView chats = chatsTab.getCustomView().findViewById(R.id.tvTabLabel);
        chats.setText(getString(R.string.chats).toUpperCase());

        TextView calls = callsTab.getCustomView().findViewById(R.id.tvTabLabel);
        calls.setText(getString(R.string.calls));

        TextView contacts = contactsTab.getCustomView().findViewById(R.id.tvTabLabel);
        contacts.setText(getString(R.string.contacts));

        // Only the chats and calls tabs get badge views. Contacts has none.
        chatsBadge = chatsTab.getCustomView().findViewById(R.id.tvTabBadge);
        callsBadge = callsTab.getCustomView().findViewById(R.id.tvTabBadge);

        refreshBadgeCounts();
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.viewPager);

        // Swiping between pages stays enabled, so page changes also come through onPageSelected.
        mViewPager.setSwipeLocked(false);

        callLogFragment = new RecentCallsFragment();
        Bundle phoneBookArgs = new Bundle();
        phoneBookArgs.putBoolean("KEY_HAS_OPTION_MENU", true);
        PhoneBookFragment phoneBookFragment = new PhoneBookFragment();
        phoneBookFragment.setArguments(phoneBookArgs);
        contactsFragment = phoneBookFragment;
        chatListFragment = new ChatListFragment();
        // Both list fragments report selections back to this activity, which owns the lists and
        // the action mode.
        chatListFragment.selectionListener = this;
        callLogFragment.selectionHandler = this;

        mSectionsPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());

        // add fragments for position
        mSectionsPagerAdapter.addFragment(chatListFragment);
        mSectionsPagerAdapter.addFragment(contactsFragment);
        mSectionsPagerAdapter.addFragment(callLogFragment);

        // A limit of 3 keeps all three pages alive, so the fragment objects held in the adapter
        // and in the fields stay the live ones.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(this);

        // Tries to enable GSM forwarding only while no gsm_forwarding preference has ever been
        // stored. GsmForwardingCallback receives the outcome.
        if (!prefs.contains("gsm_forwarding")) {
            GsmCallForwarding.setEnabled(true, new GsmForwardingCallback(this));
        }

        // Clearing first means the activity is registered as the tab listener once, so one tap
        // gives one onTabSelected.
        mTabLayout.clearOnTabSelectedListeners();
        mTabLayout.addOnTabSelectedListener(DashboardActivity.this);

        getTitle();

        // The dashboard receiver also gets the dialpad action. Both go to the same extras
        // dispatch.
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        intentFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcaster.getInstance(this).registerReceiver(dashboardReceiver, intentFilter);

        // IM history broadcasts
        final IntentFilter filters = new IntentFilter();
        filters.addAction("GENERIC_HISTORY_RECEIVED_ACTION");
        filters.addAction("INITIATE_IM_MAIN_HISTORY_REQUEST_ACTION");
        LocalBroadcaster.getInstance(this).registerReceiver(imHistoryReceiver, filters);

        String action = getIntent().getAction();
        // the top-up buttons (low-balance dialog, contact card) open the recharge screen
        if (getIntent().hasExtra("show_topup")) startActivity(new Intent(this, BalanceSettingActivity.class));

        // A view intent opens a one-to-one chat by number or a group chat by id after 1000 ms.
        // java.util.Timer runs that task on its own background thread, not the main thread.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            if (getIntent().hasExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber")) {
                String tmp = getIntent().getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
                AppLog.info(">> " + tmp);
                final String phoneNumber = tmp;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ChatUtil.openChat(DashboardActivity.this, phoneNumber);
                    }
                }, 1000);
            } else if (getIntent().hasExtra("group_id")) {
                String tmp = getIntent().getStringExtra("group_id");
                AppLog.info(">> " + tmp);
                final String groupId = tmp;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ChatUtil.openGroupChat(DashboardActivity.this, groupId);
                    }
                }, 1000);
            } else {
                AppLog.info(">> trick failed");
            }

            // The intent's data URI is looked up as a contact row. Its MIME type picks a call or
            // an IM session, and any other type does nothing.
            ContactLookup.ContactInfo contactInfo = ContactLookup.lookup(this, getIntent().getData());
            if (contactInfo != null) {
                Timber.d("tvName: " + contactInfo.name + "tvNumber: " + contactInfo.number + "mimetype: " + contactInfo.mimeType + "summery: "
                        + contactInfo.summary + "details: " + contactInfo.details);
                if (contactInfo.mimeType != null) {
                    if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.babilonm.app.mimetype_call")) {
                        sendDialerAction("startcall", contactInfo.number);
                    } else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.babilonm.app.mimetype_im")) {
                        sendDialerAction("startims", contactInfo.number);
                    }
                }
            }
        }

        // An IM extra clears pending notification messages. It then opens a group chat if a
        // non-empty group id is present, otherwise a chat by number. A startcall extra starts a
        // call with its value.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("app.intent.im")) {
                String number = extra.getString("app.intent_extra.number");
                String groupId = extra.getString("app.intent_extra.group_id");
                Timber.d("onResume - Phone tvNumber: " + number);

                if (DialerService.notificationMessages != null) {
                    DialerService.notificationMessages.clear();
                }

                if (groupId != null && groupId.length() != 0) {
                    sendDialerAction("startgroupims", groupId);
                } else {
                    sendDialerAction("startims", number);
                }

            } else if (extra.containsKey("app.intent.call")) {
                // call intents are not handled here
            } else if (extra.containsKey("startcall")) {
                // start call
                sendDialerAction("startcall", extra.getString("startcall"));
            }
        }

        this.startService(new Intent(this, CommonDataLoaderService.class));
        // After 2000 ms, profile info is fetched only if no full name is stored and the picture
        // URL and username are non-null. The picture is downloaded only if its file is missing and
        // the opcode string is non-empty.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                FileTransferTask fileTask = new FileTransferTask(DashboardActivity.this);

                if (UserPrefs.getFullName().length() == 0) {
                    String imageurl = FileTransferTask.profilePictureUrl;
                    String hostname = UserPrefs.getUsername();
                    String password = UserPrefs.getPassword();
                    if (imageurl != null && hostname != null) {
                        fileTask.new ProfileInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageurl,
                                hostname, password);
                    }
                }

                if (!FileTransferTask.getProfilePictureFile(DashboardActivity.this, null).exists()
                        && !DashboardActivity.this.getString(R.string.opcode).equals("")) {
                    File picLink = FileTransferTask.getProfilePictureFile(DashboardActivity.this, null);
                    String imageurl = FileTransferTask.profilePictureUrl;
                    String hostname = UserPrefs.getUsername();
                    String password = UserPrefs.getPassword();
                    fileTask.new ProfilePictureDownloadTask(picLink).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageurl,
                            hostname, password, null);
                }
            }
        }, 2000);

        //set first fragment
        mViewPager.setCurrentItem(0);

        // Shown only when the SIP layer is not yet registered. dashboardReceiver hides or shows it
        // later from display-status updates.
        if (!SIPProvider.registered) {
            connectionSnackbar = Snackbar.make(findViewById(R.id.topCL), "Connecting to server ...", -2);
            connectionSnackbar.show();
        }

        // Queues the one-time history request. Later initiate broadcasts call the same method.
        scheduleFirstRequest();
    }

    /**
     * The search field filters whichever page is current. On every text change it passes the query
     * to that fragment if it implements FilterableFragment, and otherwise the query is dropped.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        searchMenuItem = menu.findItem(R.id.app_bar_search);

        searchMenuItem.setVisible(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }

        if (searchView != null) {
            int searchImgId = androidx.appcompat.R.id.search_button;

            final ImageView v = searchView.findViewById(searchImgId);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit to the SearchView's default handling.
                    // Filtering happens only on text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Indexes the adapter list by selectedTab, relying on the page order matching
                    // the tab order. An empty or null query is passed on as "".
                    Fragment f = (Fragment) mSectionsPagerAdapter.fragments.get(selectedTab);
                    FilterableFragment fragment = null;
                    if (f instanceof FilterableFragment) {
                        fragment = (FilterableFragment) f;
                    }

                    if (fragment != null) {
                        if (TextUtils.isEmpty(s)) {
                            fragment.onQueryChanged("");
                        } else {
                            fragment.onQueryChanged(s);
                        }
                    }
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Receivers are removed first, so no exit or badge broadcast reaches a dying activity. Then
     * the service is told to stop, unbound, and stopped.
     */
    @Override
    public final void onDestroy() {
        Timber.e("onDestroy");

        // Releases loader 0 of the support loader manager.
        getSupportLoaderManager().destroyLoader(0);

        LocalBroadcaster.getInstance(this).unregisterReceiver(dashboardReceiver);
        LocalBroadcaster.getInstance(this).unregisterReceiver(imHistoryReceiver);

        sendDialerAction("STOP_SERVICE", "");
        dialerConnection.unbind();
        stopService(dialerServiceIntent);
        Timber.e("Destroying app");

        super.onDestroy();
    }

    /**
     * Applies the same view-intent and extras routing as onCreate to a later intent. It reads only
     * the passed intent, and getIntent() still returns the one the activity was created with.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            if (intent.hasExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber")) {
                String tmp = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
                AppLog.info(">> " + tmp);
                final String phoneNumber = tmp;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ChatUtil.openChat(DashboardActivity.this, phoneNumber);
                    }
                }, 1000);
            } else if (intent.hasExtra("group_id")) {
                String tmp = intent.getStringExtra("group_id");
                AppLog.info(">> " + tmp);
                final String groupId = tmp;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ChatUtil.openGroupChat(DashboardActivity.this, groupId);
                    }
                }, 1000);
            } else {
                AppLog.info(">> trick failed");
            }

            ContactLookup.ContactInfo contactInfo = ContactLookup.lookup(this, intent.getData());
            if (contactInfo != null) {
                Timber.d("tvName: " + contactInfo.name + "tvNumber: " + contactInfo.number + "mimetype: " + contactInfo.mimeType + "summery: "
                        + contactInfo.summary + "details: " + contactInfo.details);
                if (contactInfo.mimeType != null) {
                    if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.babilonm.app.mimetype_call")) {
                        sendDialerAction("startcall", contactInfo.number);
                    } else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.babilonm.app.mimetype_im")) {
                        sendDialerAction("startims", contactInfo.number);
                    }
                }
            }
        }

        Bundle extra = intent.getExtras();
        if (extra != null) {
            if (extra.containsKey("app.intent.im")) {
                String number = extra.getString("app.intent_extra.number");
                String groupId = extra.getString("app.intent_extra.group_id");
                Timber.d("onResume - Phone tvNumber: " + number);

                if (DialerService.notificationMessages != null) {
                    DialerService.notificationMessages.clear();
                }

                if (groupId != null && groupId.length() != 0) {
                    sendDialerAction("startgroupims", groupId);
                } else {
                    sendDialerAction("startims", number);
                }
            } else if (extra.containsKey("app.intent.call")) {
                // call intents are not handled here
            } else if (extra.containsKey("startcall")) {
                // start call
                sendDialerAction("startcall", extra.getString("startcall"));
            }
        }
    }

    /**
     * The home button opens the drawer and requests a fresh balance. True is returned for every
     * item, so nothing goes on to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            IntentUtil.DialerGuiIntentSender.sendIntent(IntentUtil.IntentType.UPDATE_BALANCE, null, null);
        }
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu from a tab change. It refetches the search view
     * and logs the id of each of its children.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();

        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        /**
         * Log all the resource ids of a searchview
         ***/
        for (int i = 0; i < searchView.getChildCount(); i++) {
            Timber.e(searchView.getChildAt(i).getId() + " " + i);
        }

        return true;
    }

    /**
     * If the call-log page is showing, the stored and notified missed-call counts are reset to
     * zero. Then a version check is posted and the drawer header is refreshed, which also wires
     * the drawer clicks.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Timber.d("onResume");

        if (mViewPager.getCurrentItem() == 2) {
            Prefs.putInt("KEY_MISSED_CALL_COUNT", 0);
            NotificationHelper.clearMissedCount();
        }

        uiHandler.post(new VersionCheckTask(this));
        refreshProfileAndBalance();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Timber.d("in onStart()");
    }

    @Override
    public final void onStop() {
        Timber.d("in onStop()");
        super.onStop();
    }

    /**
     * Contextual menu for multi-select delete. selectedTab decides whether chat ids or call-log
     * ids are used. The contacts page has no list here.
     */
    public final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:
                    if (selectedTab == 0) {
                        // Each id is removed as a group's messages, as a number's messages and
                        // from the chat repository, so one loop covers both group and one-to-one
                        // chats.
                        for (int i = 0; i < selectedChatIds.size(); i++) {
                            String id = selectedChatIds.get(i);
                            MessageDatabase.getInstance(DashboardActivity.this).deleteGroupMessages(id);
                            MessageDatabase.getInstance(DashboardActivity.this).deleteMessagesByNumber(id);
                            ChatRepository.clearChatHistory(id);
                        }
                    } else if (selectedTab == 2) {
                        for (int i = 0; i < selectedCallLogIds.size(); i++) {
                            // Returns the number of rows deleted, and only a positive count is
                            // logged.
                            int i2 = CallLogDao.deleteCallLogById(selectedCallLogIds.get(i));
                            if (i2 > 0) {
                                Timber.e("deleted in dashboard");
                            }
                        }
                    }
                    // Finishing the mode after deleting lets onDestroyActionMode clear the
                    // selection lists and fragment state.
                    mode.finish();
                    // Delete
                    break;
            }
            // Returns false even after a delete has been handled.
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Clears the activity's list and the fragment's own selection state, redraws the list
            // if its adapter exists, and leaves selection mode. Callers finish the mode before
            // changing selectedTab, so this clears the tab where the selection was made.
            if (selectedTab == 0) {
                ChatListFragment.selectedItems.clear();
                selectedChatIds.clear();
                if (chatListFragment.adapter != null) {
                    chatListFragment.adapter.notifyDataSetChanged();
                }
                chatListFragment.selectionMode = false;
            } else if (selectedTab == 2) {
                selectedCallLogIds.clear();
                callLogFragment.selectedIds.clear();
                if (callLogFragment.adapter != null) {
                    callLogFragment.adapter.notifyDataSetChanged();
                }
                callLogFragment.isSelectionMode = false;
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Title is the label plus three spaces and the count, for example "…   1" after the
            // first pick.
            if (selectedTab == 0) {
                mode.setTitle(getString(R.string.choose_chat_logs) + "   " + Integer.toString(selectedChatIds.size()));
            } else if (selectedTab == 2) {
                mode.setTitle(getString(R.string.choose_call_logs) + "   " + Integer.toString(selectedCallLogIds.size()));
            }
            return true;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the contextual menu, whose delete item is handled in onActionItemClicked.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            return true;
        }
    }
}
