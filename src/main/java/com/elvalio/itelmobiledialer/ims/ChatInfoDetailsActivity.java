/*
 * Shows the details screen for one chat partner. It takes the number, image path and display name
 * from the launching intent's extras and checks a local contacts table to decide whether the
 * number is a saved contact. It then fills the profile, block, media-count and presence views. The
 * saved-contact flag set in onCreate is read later by the options menu callbacks, which Android
 * runs after onCreate, to choose between editing and creating a contact. Clicks on the screen's
 * buttons and rows all go through one onClick switch, which starts calls, messages or other
 * screens, or changes block state.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.model.slot.BlockListManager;
import app.prefs.UserPrefs;
import com.babilonm.app.R;
import com.google.android.gms.measurement.internal.BlockListQueries;
import com.elvalio.itelmobiledialer.account.CancelDialogClickListener;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ChatUtil;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.LoggedDatabaseHandles;
import messaging.MessageDatabase;

/**
 * Fields are filled once in onCreate and then shared by the menu and click callbacks, so they must
 * be assigned before any of those run.
 */
public class ChatInfoDetailsActivity extends BaseActivity implements View.OnClickListener {

    public TextView profileName;
    public ImageView profilePhoto;

    public TextView profileStatusText;

    public RelativeLayout mediaCountLayout, customLabelLayout, backgroundImageLayout;

    public TextView clearChatLabel;

    public Toolbar toolbar;

    public TextView blockLabel;

    public TextView mediaSizeText;

    /**
     * contactNumber is the key passed to every database query, intent and broadcast on this
     * screen.
     */
    public String contactNumber, contactImagePath, contactName;

    public ToggleButton shareLocationToggle;

    /**
     * True only when the contacts query found at least one row; a query failure also leaves it
     * false.
     */
    public boolean isSavedContact;

    public ImageView statusImage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assumes the launching intent always carries extras; the three keys must match what the
        // caller put in.
        contactNumber = getIntent().getExtras().getString("KEY_NUMBER");
        contactImagePath = getIntent().getExtras().getString("CONTACT_IMAGE_PATH");
        contactName = getIntent().getExtras().getString("username");

        boolean isRegistered;

        String query = "SELECT * FROM contacts WHERE processed_number = ?";
        // The stored column holds processed numbers, so the raw number is first normalized with
        // the user's country code before it is matched.
        String[] queryArgs = new String[]{String.valueOf(NetworkUtil.getProcessedNumber(contactNumber, UserPrefs.getCountryCode()))};

        Cursor cursor = null;
        try {
            cursor = LoggedDatabaseHandles.readableDatabase.rawQuery(query, queryArgs);
            // moveToFirst succeeds only when a row exists, so this branch means the number is
            // already in contacts.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                isRegistered = true;
            } else {
                isRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any database error is treated as "not saved", so the menu falls back to offering to
            // add the contact.
            isRegistered = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        isSavedContact = isRegistered;

        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_chat_info_detail);
        toolbar = findViewById(R.id.toolbar);

        profileName = findViewById(R.id.profileName);
        profilePhoto = findViewById(R.id.profilePhoto);
        statusImage = findViewById(R.id.statusImage);
        profileStatusText = findViewById(R.id.profileStatus);
        mediaCountLayout = findViewById(R.id.mediaCount);
        customLabelLayout = (RelativeLayout) findViewById(R.id.customLabel);
        shareLocationToggle = findViewById(R.id.toggleButton);
        backgroundImageLayout = (RelativeLayout) findViewById(R.id.backgroundImageLayout);
        clearChatLabel = findViewById(R.id.clearChatLabel);
        mediaSizeText = findViewById(R.id.tv_media_size);
        blockLabel = findViewById(R.id.blockLabel);

        ((ImageButton) findViewById(R.id.callIcon)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.chatIcon)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.smsIcon)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.outCall)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.videoIcon)).setOnClickListener(this);

        ImageUtil.loadImage(this, contactImagePath, profilePhoto);
        profileName.setText(contactName);


        // The toolbar is optional in the layout; the up arrow and title are set only when both it
        // and the action bar exist.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getString(R.string.chatInfo));
            }
        }

        mediaCountLayout.setOnClickListener(this);
        customLabelLayout.setOnClickListener(this);
        backgroundImageLayout.setOnClickListener(this);
        clearChatLabel.setOnClickListener(this);
        blockLabel.setOnClickListener(this);
        shareLocationToggle.setOnClickListener(this);

        ImageUtil.loadImage(this, contactImagePath, profilePhoto);

        profileName.setText(contactName);

        // The label starts from the current block state; onClick flips it after each block or
        // unblock.
        if (BlockListQueries.isBlocked(contactNumber)) {
            blockLabel.setText(R.string.unblock_this_contact);
        } else {
            blockLabel.setText(R.string.block_this_contact);
        }
        // The same number fills the status line and both number fields.
        profileStatusText.setText(contactNumber);
        ((TextView) findViewById(R.id.phoneNumber)).setText(contactNumber);
        ((TextView) findViewById(R.id.salamNumber)).setText(contactNumber);

        // The count comes back as text; onClick later parses this same text to decide whether the
        // media screen is worth opening.
        String mediaSize = MessageDatabase.getInstance(this).getMediaCount(contactNumber);
        mediaSizeText.setText(mediaSize);

        // Look up the contact's last known presence state, 0 if none is stored
        MessageDatabase messageDatabase = MessageDatabase.getInstance(this);
        int presencestate = 0;
        Cursor presenceCursor = null;
        try {
            // Unlike the contacts lookup above, the subscriber table is queried with the raw,
            // unprocessed number.
            presenceCursor = messageDatabase.readDb.rawQuery("select presencestate from subscriber where number=?",
                    new String[]{String.valueOf(contactNumber)});
            if (presenceCursor.getCount() > 0 && presenceCursor.moveToFirst()) {
                presencestate = presenceCursor.getInt(presenceCursor.getColumnIndex("presencestate"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (presenceCursor != null)
                presenceCursor.close();
        }

        // Maps stored presence codes 1 to 4 to icons. Any other value hides the icon, including
        // the default 0 kept when no row matched or the query failed.
        switch (presencestate) {
            case 1:
                statusImage.setImageResource(R.drawable.online_round);
                break;
            case 2:
                statusImage.setImageResource(R.drawable.busy_round);
                break;
            case 3:
                statusImage.setImageResource(R.drawable.away_round);
                break;
            case 4:
                statusImage.setImageResource(R.drawable.offline_round);
                break;
            default:
                statusImage.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The first item of this menu is the edit/add action that onOptionsItemSelected handles as
        // menuEditProfile.
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);

        // An unsaved number gets the add icon on item 0, matching the create-contact path taken
        // when that item is pressed.
        if (!isSavedContact)
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_add_golden_24dp));

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menuEditProfile: {

                // A saved number opens the system contact editor; an unsaved one goes to the
                // contact creator prefilled with the number.
                if (isSavedContact) {
                    new Intent(Intent.ACTION_EDIT);
                    // The editor needs the contact's row id rather than the phone number, so the
                    // number is first resolved to an id.
                    long contactId = ContactLookup.getContactId(this, contactNumber);
                    // A result of 0 means no contact id was found for the number, so a generic
                    // error is shown instead of opening the editor.
                    if (contactId != 0L) {
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        // Builds the contact URI from the id, for example id 42 gives the Contacts
                        // content URI with 42 appended.
                        intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                        startActivity(intent);
                    } else {
                        AppLog.showMessage(getString(R.string.somethingWentWrong));
                    }
                } else
                    ChatUtil.openContactCreator(this, contactNumber);
            }
            // Both edit paths report the item as handled.
            return true;

            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        // Unknown items are left for the framework or other handlers.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every clickable view registered in onCreate points here, so each id needs its own case.
        switch (v.getId()) {
            case R.id.callIcon:
                IntentUtil.sendStartCallIntent(this, contactNumber);
                break;

            case R.id.outCall:
                IntentUtil.sendStartPaidCallIntent(this, contactNumber);
                break;

            // The chat button only closes this screen and returns to whatever launched it.
            case R.id.chatIcon:
                finish();
                break;

            // Starts the SMS flow and then closes this screen as well.
            case R.id.smsIcon:
                IntentUtil.sendStartSmsIntent(this, contactNumber);
                finish();
                break;

            case R.id.videoIcon:
                IntentUtil.sendStartVideoCallIntent(this, contactNumber);
                break;

            case R.id.mediaCount:
                // Parses the displayed count: text "0" shows a toast, while "5" opens the media
                // list for this number and name.
                if (Integer.valueOf(mediaSizeText.getText().toString()) == 0) {
                    Toast.makeText(ChatInfoDetailsActivity.this, "No Media Shared", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ChatInfoDetailsActivity.this, MediaDetailsActivity.class);
                    intent.putExtra("CONTACT_NUMBER", contactNumber);
                    intent.putExtra("CONTACT_NAME", contactName);
                    startActivity(intent);
                }
                break;

            // The notification settings screen takes only the number, under the key
            // CONTACT_NUMBER.
            case R.id.customLabel:
                Intent intent = new Intent(ChatInfoDetailsActivity.this, BuddyNotificationsSettingsActivity.class);
                intent.putExtra("CONTACT_NUMBER", contactNumber);
                startActivity(intent);
                break;

            // The background picker learns which chat it is choosing for through the
            // KEY_CHAT_BACKGROUND_PICK_FOR extra.
            case R.id.backgroundImageLayout:
                Intent intent2 = new Intent(this, ChatBackgroundSelectionActivity.class);
                intent2.putExtra("KEY_CHAT_BACKGROUND_PICK_FOR", contactNumber);
                startActivity(intent2);
                break;

            // ToggleButton flips its checked state before the listener runs, so isChecked here is
            // the new state; only the background drawable changes.
            case R.id.toggleButton:
                if (shareLocationToggle.isChecked()) {
                    shareLocationToggle.setBackground(getResources().getDrawable(R.drawable.share_location));
                }
                else {
                    shareLocationToggle.setBackground(getResources().getDrawable(R.drawable.share_location_bg_2));
                }
                break;

            // Nothing is cleared here; clearing happens only if the user confirms, through
            // ClearChatListener, while cancel dismisses the dialog.
            case R.id.clearChatLabel:
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatInfoDetailsActivity.this);
                builder.setMessage(R.string.are_you_sure_you_want_to_clear_chat);
                builder.setPositiveButton(R.string.clear, new ClearChatListener(ChatInfoDetailsActivity.this));
                builder.setNegativeButton(getString(R.string.cancel), new CancelDialogClickListener());
                builder.create().show();
                break;

            case R.id.blockLabel:
                // Block state is read again at click time rather than from the label text. A
                // broadcast then requests the change, and the label and toast update straight
                // away.
                if (BlockListQueries.isBlocked(contactNumber)) {
                    BlockListManager.BlockBroadcaster.sendUnblockBroadcast(this, contactNumber);
                    Toast.makeText(this, getString(R.string.contact_is_unblocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.block_this_contact);
                } else {
                    BlockListManager.BlockBroadcaster.sendBlockBroadcast(this, contactNumber);
                    Toast.makeText(this, getString(R.string.contact_is_blocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.unblock_this_contact);
                }
                break;

            default:
                break;
        }
    }


}
