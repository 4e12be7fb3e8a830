/*
 * Shows a details screen for one phone number: an optional device contact found by lookup key, the
 * groups the number belongs to, its presence, block and mute state, and a gallery of media
 * exchanged with it. onCreate reads the number and lookup key from the launching intent and wires
 * the views. Each onResume, after an optional delay, re-queries the contact and runs loadContact
 * (only when a lookup key exists), then populateDetails and setupToolbar, all sharing state
 * through the activity's public fields. onClick routes taps to call, chat, SMS, block, spam, mute
 * and ringtone actions, and onPause writes the starred flag back to the contacts provider. A local
 * broadcast receiver refreshes presence when the matching number reports a change.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.slot.BlockListManager;
import broadcast.LocalBroadcaster;
import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.measurement.internal.BlockListQueries;
import com.google.android.gms.measurement.internal.StoredGroups;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.ChatUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberLoader;
import com.elvalio.itelmobiledialer.xdatabase.ContactDao;
import com.elvalio.itelmobiledialer.xdatabase.ContactFavouriteSetter;
import dialogs.MuteDurationDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import messaging.MessageDatabase;
import app.prefs.Prefs;
import app.prefs.UserPrefs;
import presence.PresenceResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * The static helpers take the activity as self and read and write its public fields directly. One
 * onClick serves every view that onCreate registers with this listener.
 */
public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {

    public static final int NONE = 0;
    /**
     * transNumber is number run through NetworkUtil.getProcessedNumber. A null lookupKey means
     * there is no device contact: the favourite item is hidden and loadContact is skipped.
     * displayName stays null in that case, and contactId is set only for a contact that has a
     * phone number.
     */
    public String transNumber, lookupKey = null, displayName = null, contactId = null;
    public String number;
    public MenuItem favouriteMenuItem;
    public RecyclerView mediaRecyclerView;
    public TextView nameView, statusView, numberView, groupCountView;
    public ImageView profilePhoto, callIcon, chatIcon, videoIcon;
    /**
     * starred is flipped by the favourite menu item and persisted in onPause. fromMessageActivity
     * makes the chat and SMS taps finish this screen instead of opening a new one.
     */
    public boolean starred, fromMessageActivity = false;
    public ArrayList<PhoneNumber> phoneNumbers = null;
    /**
     * Processed forms of the contact's numbers, filled by loadContact so they can be compared
     * against transNumber.
     */
    public ArrayList<String> normalizedNumbers = null;
    public int countryCode;
    /**
     * Created with the activity and released in onDestroy.
     */
    public MediaPlayer ringtonePlayer = new MediaPlayer();
    /**
     * Maps indexes 0 to 7 to names. The double-brace initializer builds an anonymous HashMap
     * subclass that holds a reference to this activity.
     */
    public final HashMap<Integer, String> ringtoneNames = new HashMap<Integer, String>() {
        {
            put(0, "ringtone_one");
            put(1, "ringtone_two");
            put(2, "ringtone_three");
            put(3, "ringtone_four");
            put(4, "ringtone_five");
            put(5, "ringtone_six");
            put(6, "ringtone_seven");
            put(7, "ringtone_eight");
        }
    };
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so the
     * reload posted from onResume runs on the UI thread.
     */
    public Handler handler = new Handler();
    public TextView blockView, spamView, mediaMessageView;
    public LinearLayout salamOutLayout, notificationLayout, customToneLayout, groupNumberLayout;
    public SwitchCompat muteSwitch;
    /**
     * Set when the contact editor or creator is opened, so the next onResume waits 700 ms before
     * reloading.
     */
    public boolean editPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public PresenceReceiver presenceReceiver = new PresenceReceiver();
    public ArrayList<String> groupNames = new ArrayList<>();
    public int groupCount = 0;
    /**
     * Rebuilt from groupNames only when groupCount is above zero; when the count drops to zero the
     * previous array is left as it was.
     */
    public CharSequence[] groupNameItems;
    public ArrayList<MediaItem> mediaItems = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    public Menu optionsMenu;
    public MediaAdapter mediaAdapter;
    /**
     * contactCursor is opened in onResume and closed by loadContact or by onResume itself.
     * mediaCursor is opened and closed within populateDetails.
     */
    public Cursor contactCursor, mediaCursor;
    public View paidCallView, smsView;

    /**
     * Precondition: contactCursor is open and was just queried by lookup key. Reads the display
     * name, the has-phone flag and the starred flag from its first row. An empty cursor leaves
     * hasPhone null, so only the title and the name colour are touched. The cursor is always
     * closed at the end, so callers must not read it afterwards.
     */
    public static void loadContact(final ContactDetailsActivity self) {
        final String hasPhone;
        if (self.contactCursor.moveToFirst()) {
            self.displayName = self.contactCursor.getString(self.contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // HAS_PHONE_NUMBER is read as a string and only the exact value "1" enables the
            // phone-number branch below.
            hasPhone = self.contactCursor.getString(self.contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            self.starred = self.contactCursor.getInt(self.contactCursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1;
        } else {
            hasPhone = null;
        }

        if (self.getSupportActionBar() != null) self.getSupportActionBar().setTitle(self.displayName);
        if (hasPhone != null && hasPhone.equals("1")) {
            self.contactId = self.contactCursor.getString(self.contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
            self.normalizedNumbers = new ArrayList<>();
            // The numbers come from PhoneNumberLoader by lookup key, not from this cursor.
            self.phoneNumbers = PhoneNumberLoader.loadPhoneNumbers(self.lookupKey);

            for (int index = 0; index < self.phoneNumbers.size(); index++) {
                // Each number is processed with the current country code, the same function that
                // built transNumber, so the contains check below compares like with like.
                final String phoneNumber = NetworkUtil.getProcessedNumber(self.phoneNumbers.get(index).getPhoneNo(), UserPrefs.getCountryCode());
                self.normalizedNumbers.add(phoneNumber);
            }

            // finish() only schedules the close and does not leave this method, so the photo
            // lookup below still runs.
            if (!self.normalizedNumbers.contains(self.transNumber)) self.finish();

            // The cursor is rewound before PHOTO_URI is read from the first row again.
            final String localPhotoUri = self.contactCursor.moveToFirst() ?
                    self.contactCursor.getString(self.contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)) : null;

            // This lookup uses the country code captured in onCreate, while the numbers above use
            // the current one.
            final String newPhotoUri = ChatNumberLookups.profilePicturePath(self, NetworkUtil.getProcessedNumber(self.number, self.countryCode));
            // A non-null value from ChatNumberLookups.profilePicturePath wins; the contact's PHOTO_URI is only the fallback.
            // That value is null when the cursor is empty.
            final String photoUri = newPhotoUri != null ? newPhotoUri : localPhotoUri;
            ImageUtil.loadImage(self, photoUri, self.profilePhoto);
        }

        self.nameView.setTextColor(self.getResources().getColor(R.color.darkerGray));
        // The cursor is closed here on every path, so onResume must query a fresh one before each
        // call.
        self.contactCursor.close();
    }


    /**
     * Runs on every resume. It refreshes the number text, group membership, block label, mute
     * switch and presence, then rebuilds the media gallery from the message database.
     */
    public static void populateDetails(final ContactDetailsActivity self) {

        self.numberView.setText(self.number);

        // start counting afresh on every refresh
        self.groupNames.clear();
        self.groupCount = 0;

        // Each group's member numbers are matched to the raw number by exact string equality. Each
        // matching entry adds the group once. Example: groups A [x, y] and B [x] with number x
        // give groupCount 2 and names [A, B]. A group listing x twice would add A twice.
        final ArrayList<String> groupIds = StoredGroups.allGroupIds();

        for (int index = 0; index < groupIds.size(); index++) {

            final String[] members = MessageDatabase.getInstance(self).getGroupNumbers(groupIds.get(index));

            for (int j = 0; j < members.length; j++) {
                if (members[j].equals(self.number)) {
                    self.groupNames.add(MessageDatabase.getInstance(self).getGroupName(groupIds.get(index)));
                    self.groupCount++;
                }
            }
        }

        if (self.groupCount > 0) {
            // The array is sized to groupCount, which always equals groupNames.size() after the
            // loop.
            self.groupNameItems = new CharSequence[self.groupCount];
            for (int index = 0; index < self.groupCount; index++) {

                Timber.e(Integer.toString(index));
                self.groupNameItems[index] = self.groupNames.get(index);

            }
        }

        self.groupCountView.setText(Integer.toString(self.groupCount));

        // Only the label is set here; the block state itself is read from BlockListQueries on each
        // refresh.
        if (BlockListQueries.isBlocked(self.transNumber)) {
            self.blockView.setText(R.string.unblock_this_contact);
        } else {
            self.blockView.setText(R.string.block_this_contact);

        }

        // The ring key holds a mute expiry in epoch milliseconds, and -1 is treated as no mute
        // stored. A checked switch means not muted: with no key it is checked; with an expiry
        // already past, both keys are removed and it is checked; with an expiry 1000 ms ahead it
        // is unchecked.
        if (Prefs.getLong(self.transNumber + "RING_MUTE_STATUS") != -1) {

            String notificationKeyStatus = self.transNumber + "NOTIFICATION_MUTE_STATUS";
            String ringKeyStatus = self.transNumber + "RING_MUTE_STATUS";

            boolean status = true;
            // the mute period has run out, so the stored mute keys are cleared
            if (Prefs.getLong(ringKeyStatus) < System.currentTimeMillis()) {
                Prefs.remove(notificationKeyStatus);
                Prefs.remove(ringKeyStatus);

                // Since status starts true, status & false is always false and status & true stays
                // true, so status ends up meaning the expiry is still in the future.
                status = status & false;
            } else {
                status = status & true;
            }
            if (status) {
                self.muteSwitch.setChecked(false);
            } else {
                self.muteSwitch.setChecked(true);
            }

        } else {
            self.muteSwitch.setChecked(true);
        }

        // Called for its effect on statusView; the returned text is not used here.
        self.refreshPresence();


        //////////  IMAGES ///////

        final MessageDatabase messageDatabase = MessageDatabase.getInstance(self);
        final String contactNumber = self.transNumber;
        Cursor cursor = null;
        try {
            // Selects Audio, Video and Image rows for transNumber, excluding deliverystatus 404,
            // oldest received first. The content and type aliases and the constant sms column give
            // the column names that MediaItem reads.
            final String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath FROM messages where number = ? and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' ) and deliverystatus != 404 ORDER BY received";
            cursor = messageDatabase.readDb.rawQuery(query, new String[]{contactNumber});
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
        self.mediaCursor = cursor;
        self.mediaItems.clear();

        if (self.mediaCursor != null && self.mediaCursor.moveToFirst()) {
            do {


                // The mime type is checked again through the resolver, and only rows whose file
                // still exists on disk become items.
                MimeType theMimeType = MimeTypeResolver.fromMimeType(self.mediaCursor.getString(self.mediaCursor.getColumnIndex("mime_type")));


                if (theMimeType == MimeType.Image || theMimeType == MimeType.Audio || theMimeType == MimeType.Video) {

                    // A null filepath makes the File constructor throw. The catch in onResume then
                    // finishes the activity.
                    File file = new File(self.mediaCursor.getString(self.mediaCursor.getColumnIndex("filepath")));
                    if (file.exists()) {


                        self.mediaItems.add(self.new MediaItem(self.mediaCursor));


                    }
                }

            } while (self.mediaCursor.moveToNext());


        }


        // Closing is safe here because each MediaItem has already copied the values it needs from
        // the row.
        if (self.mediaCursor != null) self.mediaCursor.close();
        if (self.mediaItems.size() > 0) {


            // A new adapter and layout manager are made on every refresh that finds items, so the
            // list always reflects the freshly rebuilt mediaItems.
            self.mediaAdapter = self.new MediaAdapter();
            self.layoutManager = new LinearLayoutManager(self, LinearLayoutManager.VERTICAL, false);
            self.mediaRecyclerView.setAdapter(self.mediaAdapter);
            self.mediaRecyclerView.setVisibility(View.VISIBLE);
            self.mediaRecyclerView.setLayoutManager(self.layoutManager);

            self.layoutManager.scrollToPosition(0);
            self.mediaMessageView.setVisibility(View.GONE);

        } else {

            // With no items, the text message replaces the list.
            self.mediaMessageView.setVisibility(View.VISIBLE);
            self.mediaRecyclerView.setVisibility(View.GONE);
        }


    }

    /**
     * Must run after loadContact so displayName is set. getSupportActionBar is used without a null
     * check, which relies on setSupportActionBar having just been called. The toolbar is set up
     * again on every resume. Its subtitle is the text that refreshPresence returns.
     */
    public static void setupToolbar(final ContactDetailsActivity self) {

        {

            Toolbar toolbar = self.findViewById(R.id.toolbar);
            self.setSupportActionBar(toolbar);

            self.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            self.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            self.getSupportActionBar().setDisplayShowHomeEnabled(true);
            self.getSupportActionBar().setTitle(self.displayName);


            String presenceString = self.refreshPresence();

            self.getSupportActionBar().setSubtitle(presenceString);


        }
    }

    /**
     * Looks up the presence of the processed number, writes a label into statusView and returns a
     * label for the toolbar subtitle. Offline uses the last-seen text when there is one, otherwise
     * the offline string. Away shows away in statusView but returns the offline string. The
     * default case sets only the returned text and leaves statusView as it was.
     */
    public final String refreshPresence() {
        // Processed with the current country code, so it matches transNumber unless the code has
        // changed since onCreate.
        final String normalizedNumber = NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode());
        final PresenceStatus presenceStatus = PresenceResolver.getStatus(normalizedNumber);

        String statusText = null;
        switch (presenceStatus) {
            case Offline: {
                statusText = PresenceResolver.getLastSeen(this, normalizedNumber);
                if (statusText == null) {
                    statusText = getString(R.string.offline);
                    statusView.setText(statusText);
                } else {
                    statusView.setText(statusText);
                }
                break;
            }
            case Busy: {
                statusText = getString(R.string.busy);
                statusView.setText(statusText);
                break;
            }
            case Away: {
                statusView.setText(getString(R.string.away));
                statusText = getString(R.string.offline);
                break;
            }
            case Online: {
                statusText = getString(R.string.online);
                statusView.setText(statusText);
                break;
            }
            default: {
                statusText = getString(R.string.offline);
                break;
            }
        }

        return statusText;
    }

    /**
     * Request code 12 receives the result of a system ringtone picker. Only RESULT_OK with a
     * non-null picked URI is stored. A null URI, as when silent is chosen, leaves the stored tone
     * unchanged.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Timber.e("on activity result");
        if (requestCode == 12) {
            Timber.e("on request code");
            if (resultCode == RESULT_OK) {
                final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    final String ringtoneUri = uri.toString();
                    Timber.e(ringtoneUri);
                    // Stored per contact, keyed by transNumber as chat info's notification settings key it.
                    AccountPreferences.putString(transNumber + "RINGTONE_URI", ringtoneUri);
                }
            }
        }
    }

    /**
     * Dispatches on the tapped view's id. Registered views that have no case here do nothing when
     * tapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.callIcon: {

                // Voice and video calls are started only when NetworkUtil reports a connection;
                // otherwise the no-network dialog is shown.
                if (NetworkUtil.isConnected(this)) {
                    IntentUtil.sendStartCallIntent(this, number);
                } else {
                    NetworkUtil.showNoNetworkDialog(this);
                }

                break;
            }
            case R.id.videoIcon: {

                if (NetworkUtil.isConnected(this)) {
                    IntentUtil.sendStartVideoCallIntent(this, number);
                } else {
                    NetworkUtil.showNoNetworkDialog(this);
                }

                break;
            }

            // When a mute is stored, the tap unmutes by removing both keys and checking the
            // switch. Otherwise the duration dialog receives both key names, and a dismiss
            // listener is attached after show.
            case R.id.switchButton: {
                // Any stored value other than -1 counts as muted here, even an expired one.
                // populateDetails clears expired keys on each resume.
                if (Prefs.getLong(transNumber + "RING_MUTE_STATUS") != -1) {
                    Prefs.remove(transNumber + "RING_MUTE_STATUS");
                    Prefs.remove(transNumber + "NOTIFICATION_MUTE_STATUS");
                    muteSwitch.setChecked(true);

                } else {
                    final MuteDurationDialog dialog = new MuteDurationDialog(this, transNumber + "RING_MUTE_STATUS", transNumber + "NOTIFICATION_MUTE_STATUS");
                    dialog.show();
                    dialog.setOnDismissListener(new MuteStateDismissListener(this));
                }
                break;
            }

            case R.id.sms: {

                if (NetworkUtil.isConnected(this)) {
                    // When opened from the message screen, finishing returns to that screen
                    // instead of stacking another one on top.
                    if (fromMessageActivity) {
                        finish();
                    } else {
                        IntentUtil.sendStartSmsIntent(getApplicationContext(), transNumber);
                    }
                } else {
                    NetworkUtil.showNoNetworkDialog(this);
                }

                break;
            }

            case R.id.chatIcon: {

                if (NetworkUtil.isConnected(this)) {
                    Timber.e("key number : " + number + " trans : " + transNumber + " lookupkey " + lookupKey);
                    if (fromMessageActivity) {
                        finish();
                    } else {
                        IntentUtil.sendStartImsIntent(getApplicationContext(), transNumber);
                    }
                } else {
                    NetworkUtil.showNoNetworkDialog(this);
                }

                break;
            }

            case R.id.blockContact: {
                // Blocking and unblocking go out as broadcasts, and the label and toast change
                // right away without waiting for a result.
                if (BlockListQueries.isBlocked(transNumber) == true) {
                    BlockListManager.BlockBroadcaster.sendUnblockBroadcast(this, transNumber);
                    Toast.makeText(this, this.getString(R.string.contact_is_unblocked), Toast.LENGTH_SHORT).show();
                    blockView.setText(R.string.block_this_contact);

                } else {
                    BlockListManager.BlockBroadcaster.sendBlockBroadcast(this, transNumber);
                    Toast.makeText(this, this.getString(R.string.contact_is_blocked), Toast.LENGTH_SHORT).show();
                    blockView.setText(R.string.unblock_this_contact);

                }

                break;
            }

            case R.id.spamReport: {

                // The positive button runs ClearChatConfirmListener; cancel only dismisses the
                // dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.are_you_sure_you_want_to_report_this_as_spam);

                builder.setPositiveButton(R.string.yes, new ClearChatConfirmListener(this));
                builder.setNegativeButton(getString(R.string.cancel), new DismissOnClickListener());
                builder.create().show();
                break;
            }

            // Both views start the same paid call with the raw number.
            case R.id.salamOutLayout: {
                IntentUtil.sendStartPaidCallIntent(this, number);
                break;
            }
            case R.id.paid_call: {
                IntentUtil.sendStartPaidCallIntent(this, number);
                break;
            }

            case R.id.customToneLayout: {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Offers two ringtone sources in a fixed order, index 0 for the phone ringtone and
                // index 1 for the other. RingtonePickerListener receives the chosen index.
                final CharSequence[] myStrings = new CharSequence[2];
                myStrings[0] = getString(R.string.phone_ringtone);
                myStrings[1] = getString(R.string.mobitan_ringtone);

                builder.setItems(myStrings, new RingtonePickerListener(this));
                builder.show();

                break;
            }

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.salam_user_account_detail);

        countryCode = UserPrefs.getCountryCode();
        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
        number = getIntent().getStringExtra("KEY_NUMBER");
        // The message screen sets IS_FROM_MESSAGE_ACTIVITY; any other caller gets false.
        fromMessageActivity = getIntent().getBooleanExtra("IS_FROM_MESSAGE_ACTIVITY", false);


        // Without a number nothing can be shown. Finishing inside onCreate skips onStart and
        // onResume, and the return skips the view wiring.
        if (number == null) {
            finish();
            return;
        } else {
            if (lookupKey != null) {

                Timber.e(lookupKey);
            }
        }
        Timber.e(number);
        // transNumber is built once, with the country code current at creation. The chat, SMS,
        // block, presence, mute, ringtone and media paths match on it, while calls and group
        // membership use the raw number.
        transNumber = NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode());

        profilePhoto = findViewById(R.id.profilePhoto);
        nameView = findViewById(R.id.name);
        statusView = (TextView) findViewById(R.id.status);
        TextView noteView = findViewById(R.id.note);
        numberView = (TextView) findViewById(R.id.contactNumber);
        LinearLayout statusBar = findViewById(R.id.statusBar);


        videoIcon = (ImageView) findViewById(R.id.videoIcon);
        callIcon = (ImageView) findViewById(R.id.callIcon);
        chatIcon = (ImageView) findViewById(R.id.chatIcon);
        salamOutLayout = findViewById(R.id.salamOutLayout);
        notificationLayout = (LinearLayout) findViewById(R.id.notificationLayout);
        customToneLayout = (LinearLayout) findViewById(R.id.customToneLayout);
        groupNumberLayout = (LinearLayout) findViewById(R.id.groupNumberlayout);
        blockView = findViewById(R.id.blockContact);
        spamView = (TextView) findViewById(R.id.spamReport);
        muteSwitch = findViewById(R.id.switchButton);
        mediaRecyclerView = findViewById(R.id.recView);
        groupCountView = (TextView) findViewById(R.id.groupCount);
        mediaMessageView = (TextView) findViewById(R.id.mediaMessage);
        // The empty-state text starts visible until populateDetails finds media.
        mediaMessageView.setVisibility(View.VISIBLE);
        paidCallView = findViewById(R.id.paid_call);
        smsView = findViewById(R.id.sms);
        paidCallView.setOnClickListener(this);
        smsView.setOnClickListener(this);

        videoIcon.setOnClickListener(this);
        callIcon.setOnClickListener(this);
        chatIcon.setOnClickListener(this);
        salamOutLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        customToneLayout.setOnClickListener(this);
        groupNumberLayout.setOnClickListener(this);
        blockView.setOnClickListener(this);
        spamView.setOnClickListener(this);
        muteSwitch.setOnClickListener(this);

        // Presence updates arrive on this local action; the matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        LocalBroadcaster.getInstance(getApplicationContext()).registerReceiver(presenceReceiver, filter);
    }

    /**
     * The favourite item is hidden when there is no lookup key, since onPause can only persist the
     * flag for a device contact. Otherwise its icon reflects starred as it stands when the menu is
     * built.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contact_details, menu);


        favouriteMenuItem = menu.findItem(R.id.menuFavourite);

        if (lookupKey == null) {

            favouriteMenuItem.setVisible(false);

        } else {
            if (starred)
                favouriteMenuItem.setIcon(R.drawable.favorite);
            else favouriteMenuItem.setIcon(R.drawable.unfavorite);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {

        final LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(getApplicationContext());
        // Paired with the registration in onCreate. The player is released before super.onDestroy.
        localBroadcaster.unregisterReceiver(presenceReceiver);
        ringtonePlayer.release();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // editPending makes the next onResume wait 700 ms before reloading. With no lookup key
            // a new contact is created for the number; otherwise the existing contact is edited by
            // lookup key and contactId.
            case R.id.menuEditProfile: {
                editPending = true;
                if (lookupKey == null) {
                    ChatUtil.openContactCreator(this, number);
                } else {
                    AppLog.log(number);
                    ChatUtil.openContactEditor(this, lookupKey, contactId);
                }
                return true;
            }


            // Only the local flag and the icon change here; the provider and app-side records are
            // updated in onPause.
            case R.id.menuFavourite: {

                if (starred) {
                    favouriteMenuItem.setIcon(R.drawable.unfavorite);
                } else {
                    favouriteMenuItem.setIcon(R.drawable.favorite);
                }
                starred = !starred;
                return true;
            }

            case android.R.id.home: {
                finish();
                return true;
            }


        }

        return false;
    }

    /**
     * On every pause with a lookup key, STARRED is written to the contacts provider and mirrored
     * in the app's own store: set through ContactFavouriteSetter, cleared through ContactDao. This
     * happens even when starred has not changed.
     */
    @Override
    public final void onPause() {
        super.onPause();
        ContentValues values = new ContentValues();

        if (lookupKey != null) {
            if (starred) {
                values.put(ContactsContract.Contacts.STARRED, 1);
                ContactFavouriteSetter.setFavourite(lookupKey);

            } else {
                values.put(ContactsContract.Contacts.STARRED, 0);
                ContactDao.clearFavourite(lookupKey);

            }

            // Rows are matched by LOOKUP_KEY with a bound argument rather than by contactId.
            getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});
        }


    }

    /**
     * The reload runs after 0 ms normally and after 700 ms on the first resume following an edit.
     * Any exception during the reload finishes the activity.
     */
    @Override
    public final void onResume() {
        super.onResume();

        long delay = 0;
        if (editPending) {
            delay = 700;
            editPending = false;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // Sent on every resume so listeners on the message action know the top bar
                    // info may have changed.
                    final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                    intent.putExtra("TOP_BAR_INFO_CHANGED", true);
                    LocalBroadcaster.getInstance(ContactDetailsActivity.this).sendBroadcast(intent);

                    final String _lookupKey = lookupKey;
                    if (_lookupKey != null) {

                        // Queried through the lookup URI. A null or empty cursor, for example when
                        // the contact no longer resolves, closes the cursor and finishes the
                        // activity.
                        contactCursor = ContactDetailsActivity.this.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, _lookupKey), null, null, null, null);
                        if (contactCursor != null && contactCursor.moveToFirst() && contactCursor.getCount() != 0) {
                            loadContact(ContactDetailsActivity.this);
                            populateDetails(ContactDetailsActivity.this);
                            setupToolbar(ContactDetailsActivity.this);
                        } else {
                            if (contactCursor != null) contactCursor.close();
                            finish();
                        }

                    } else {
                        // Without a device contact, the raw number stands in as the name and
                        // loadContact is skipped.
                        nameView.setText(number);
                        nameView.setTextColor(getResources().getColor(R.color.darkerGray));
                        populateDetails(ContactDetailsActivity.this);
                        setupToolbar(ContactDetailsActivity.this);
                    }


                } catch (Exception e) {
                    ContactDetailsActivity.this.finish();
                }
            }
        }, delay);

    }

    /**
     * Refreshes presence only when the broadcast's KEY_NUMBER equals transNumber exactly. Missing
     * bundles, missing keys and empty values are ignored.
     */
    public final class PresenceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("KEY_NUMBER")) {
                    final String senderNumber = bundle.getString("KEY_NUMBER");

                    if (!TextUtils.isEmpty(senderNumber) && !TextUtils.isEmpty(transNumber)) {
                        if (senderNumber.equals(transNumber)) {
                            refreshPresence();
                        }

                    }
                }
            }
        }
    }

    ////////// MEDIA //////////////

    public final class MediaItem {

        /**
         * Only these two values are kept from the row. The adapter reads them to choose a
         * placeholder or a thumbnail.
         */
        public String filePath;
        public MimeType mimeType;

        /**
         * Reads the current row without moving the cursor. The column names must match the aliases
         * in populateDetails' query, or getColumnIndex returns -1 and the read fails.
         */
        public MediaItem(Cursor c) {

            c.getString(c.getColumnIndex("content"));
            filePath = c.getString(c.getColumnIndex("filepath"));
            c.getLong(c.getColumnIndex("date"));
            c.getInt(c.getColumnIndex("deliverystatus"));
            c.getInt(c.getColumnIndex("type"));
            c.getString(c.getColumnIndex("callerid"));
            mimeType = MimeTypeResolver.fromMimeType(c.getString(c.getColumnIndex("mime_type")));
        }
    }

    /**
     * Reads mediaItems directly on each bind, which is why populateDetails installs a new adapter
     * after rebuilding the list.
     */
    public final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

        public LayoutInflater inflater;

        public MediaAdapter() {

            this.inflater = LayoutInflater.from(ContactDetailsActivity.this);
        }

        @Override
        public final MediaAdapter.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view;

            view = inflater.inflate(R.layout.salam_user_media_content, parent, false);

            return new MediaAdapter.MediaViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final MediaAdapter.MediaViewHolder holder, final int position) {

            // Audio gets a fixed drawable. Images and videos are decoded by Glide from the file
            // path, with a fallback drawable on error.
            if (mediaItems.get(position).mimeType == MimeType.Audio) {

                holder.imageView.setImageResource(R.drawable.audio_down);
            } else {

                Glide.with(ContactDetailsActivity.this).load(mediaItems.get(position).filePath).centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.invalid_image_file)
                        .into(holder.imageView);
                // Only videos show the play overlay on top of their thumbnail.
                if (mediaItems.get(position).mimeType == MimeType.Video) {
                    holder.videoPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPlayIcon.setVisibility(View.GONE);
                }
            }


        }


        @Override
        public final int getItemCount() {
            return mediaItems.size();
        }

        public final class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView imageView, videoPlayIcon;


            public MediaViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                videoPlayIcon = itemView.findViewById(R.id.video_play);
                imageView.setOnClickListener(this);

            }

            /**
             * The tap opens MediaDetailsActivity for the whole contact, passing transNumber and
             * displayName (null without a contact); the tapped item's position is not passed.
             * Failures to start it are printed and the tap is ignored.
             */
            @Override
            public void onClick(View view) {

                try {
                    Intent intent = new Intent(ContactDetailsActivity.this, MediaDetailsActivity.class);
                    intent.putExtra("CONTACT_NUMBER", transNumber);
                    intent.putExtra("CONTACT_NAME", displayName);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }
    }
}
