/*
 * Shows and edits one contact's notification settings: the message tone, the call ringtone,
 * whether popups appear, and vibration levels for chat and for calls. Each stored key is the
 * contact number from the launching intent followed by a fixed suffix, so every contact keeps
 * separate values. onCreate binds the views and calls refreshSummaries. Each handler then writes a
 * value, either from a choice dialog or from the system ringtone picker through onActivityResult,
 * and calls refreshSummaries again so the labels match what is stored. Tone URIs go to
 * AccountPreferences, while popup and vibration values go to Prefs.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import app.prefs.Prefs;
import timber.log.Timber;

public class GroupCustomNotificationsActivity extends BaseActivity {

    public Toolbar toolbar;
    /**
     * Holds this activity as the Context for the RingtoneManager calls in refreshSummaries, so it
     * must be assigned before the first refresh.
     */
    public GroupCustomNotificationsActivity activity;
    /**
     * Prefix for every preference key this screen reads or writes; for example, number 555 gives
     * the key 555VIBRATION_IN_IM.
     */
    public String contactNumber;
    public TextView tvNotificationTone;
    public TextView tvVibrateTypeForChat;
    public TextView tvPopupNotificationType;
    public TextView tvRingTone;
    public TextView tvVibrateTypeForCall;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_custom_notifications);
        activity = GroupCustomNotificationsActivity.this;
        // The launching intent must carry extras, because the bundle is dereferenced without a
        // null check.
        Bundle bundle = getIntent().getExtras();
        contactNumber = bundle.getString("CONTACT_NUMBER");

        // Set up the toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);

        // Setup the toolbar back buttons
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and title are only configured when
        // an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Set the title of the toolbar
            actionBar.setTitle(getString(R.string.notifications));
        }

        tvNotificationTone = findViewById(R.id.tvNotificationTone);
        tvVibrateTypeForChat = findViewById(R.id.tvVibrateTypeForChat);
        tvPopupNotificationType = findViewById(R.id.tvPopupNotificationType);
        tvRingTone = findViewById(R.id.tvRingTone);
        tvVibrateTypeForCall = findViewById(R.id.tvVibrateTypeForCall);

        // Runs only after all five text views are bound, since refreshSummaries writes to each of
        // them.
        refreshSummaries();
    }

    /**
     * Rebuilds every summary label from storage, using a default when nothing is saved yet. For
     * example, with no stored NOTIFICATION_TONE_URI, the title of ChatLogManager's default tone is
     * shown.
     */
    public final void refreshSummaries() {
        String messageNotificationToneUri = AccountPreferences.getString(contactNumber + "NOTIFICATION_TONE_URI", ChatLogManager.getDefaultNotificationToneUri());
        Timber.d(messageNotificationToneUri);
        // The stored string is parsed back into a Uri so RingtoneManager can resolve the
        // human-readable title shown in the label.
        Ringtone messageNotificationTone = RingtoneManager.getRingtone(activity, Uri.parse(messageNotificationToneUri));
        tvNotificationTone.setText(messageNotificationTone.getTitle(activity));

        String ringtoneUri = AccountPreferences.getString(contactNumber + "RINGTONE_URI", DefaultRingtone.getDefaultRingtoneUri());
        Ringtone tone = RingtoneManager.getRingtone(activity, Uri.parse(ringtoneUri));
        tvRingTone.setText(tone.getTitle(activity));

        tvVibrateTypeForChat.setText(getString(R.string.wip));
        tvVibrateTypeForCall.setText(getString(R.string.wip));

        // Popup defaults to true, so a contact with nothing stored shows always_show_popup.
        tvPopupNotificationType.setText(getString(Prefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true) ? R.string.always_show_popup : R.string.no_popup));

        // Vibration defaults to 1, which getVibrateType maps to default_camel; a stored 3 would
        // show long_camel.
        tvVibrateTypeForChat.setText((String.valueOf(getVibrateType(Prefs.getInt(contactNumber + "VIBRATION_IN_IM", 1)))));
        tvVibrateTypeForCall.setText(String.valueOf(getVibrateType(Prefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1))));
    }

    /**
     * Maps stored vibration values 0 to 3 onto the same labels, in the same order, as the
     * vibration dialogs list them. Any other value yields an empty string.
     */
    public final String getVibrateType(int vibrateValue) {
        String vibrateMsg = "";
        if (vibrateValue == 0) {
            vibrateMsg = getString(R.string.off_camel);
        } else if (vibrateValue == 1) {
            vibrateMsg = getString(R.string.default_camel);
        } else if (vibrateValue == 2) {
            vibrateMsg = getString(R.string.short_camel);
        } else if (vibrateValue == 3) {
            vibrateMsg = getString(R.string.long_camel);
        }
        return vibrateMsg;
    }

    /**
     * Opens the system picker restricted to notification sounds. Request code 18 sends the result
     * to the notification-tone branch of onActivityResult.
     */
    public void handleNotificationTone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
        // Passes no existing URI, so the picker opens without the current tone preselected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        startActivityForResult(intent, 18);
    }

    /**
     * Offers two choices, where position 0 means no popup and position 1 means always show. The
     * tapped position is stored as a boolean, the labels are refreshed, and the dialog closes.
     */
    public void handlePopupNotification(View view) {
        AlertDialog.Builder sipAccountChooser = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{getString(R.string.no_popup), getString(R.string.always_show_popup)};
        // Converts the stored boolean into the preselected position: true selects 1 and false
        // selects 0, matching the order of items.
        int indx = Prefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true)?1:0;
        sipAccountChooser.setSingleChoiceItems(items, indx, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Prefs.putBoolean(contactNumber + "POPUP_NOTIFICATION", false);
                    refreshSummaries();
                }else{
                    Prefs.putBoolean(contactNumber + "POPUP_NOTIFICATION", true);
                    refreshSummaries();
                }
                dialog.dismiss();
            }
        });
        sipAccountChooser.setNegativeButton(R.string.cancel, null);
        sipAccountChooser.setTitle(R.string.popup_notification);
        sipAccountChooser.show();
    }

    /**
     * Opens the ringtone picker with no type extra. Request code 12 sends the result to the
     * ringtone branch of onActivityResult.
     */
    public void handleRingtone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        startActivityForResult(intent, 12);
    }

    /**
     * Lets the user pick chat vibration under the VIBRATION_IN_IM key. The stored int serves
     * directly as the checked position, so the item order must stay Off, Default, Short, Long to
     * line up with getVibrateType.
     */
    public void handleVibrateType(View view) {
        AlertDialog.Builder sipAccountChooser = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{getString(R.string.off_camel),
                getString(R.string.default_camel), getString(R.string.short_camel), getString(R.string.long_camel)};
        int indx = Prefs.getInt(contactNumber + "VIBRATION_IN_IM", 1);
        sipAccountChooser.setSingleChoiceItems(items, indx, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                // Each branch stores the tapped position itself, so tapping Short saves 2.
                if (item == 0) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 0);
                    refreshSummaries();
                }
                if (item == 1) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 1);
                    refreshSummaries();
                }
                if (item == 2) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 2);
                    refreshSummaries();
                }
                if (item == 3) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 3);
                    refreshSummaries();
                }
                dialog.dismiss();
            }
        });
        sipAccountChooser.setNegativeButton(R.string.cancel, null);
        sipAccountChooser.setTitle(R.string.vibration);
        sipAccountChooser.show();
    }

    /**
     * Same as the chat dialog but keyed by VIBRATION_IN_CALL; it uses the same item order and the
     * same default of 1.
     */
    public void handleVibrateTypeForCall(View view) {
        AlertDialog.Builder sipAccountChooser = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{getString(R.string.off_camel),
                getString(R.string.default_camel), getString(R.string.short_camel),
                getString(R.string.long_camel)};
        int indx = Prefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1);
        sipAccountChooser.setSingleChoiceItems(items, indx, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 0);
                    refreshSummaries();
                }
                if (item == 1) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 1);
                    refreshSummaries();
                }
                if (item == 2) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 2);
                    refreshSummaries();
                }
                if (item == 3) {
                    Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 3);
                    refreshSummaries();
                }
                dialog.dismiss();
            }
        });
        sipAccountChooser.setNegativeButton(R.string.cancel, null);
        sipAccountChooser.setTitle(R.string.vibration);
        sipAccountChooser.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes pair with the launchers: 12 stores RINGTONE_URI and 18 stores
        // NOTIFICATION_TONE_URI. A value is saved only when the result is RESULT_OK and the picked
        // URI is non-null; otherwise the previous setting stays.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String ringtoneUri = uri.toString();
                    // The URI is stored as a string under the contact-specific key, and
                    // refreshSummaries parses it back to show the new title.
                    AccountPreferences.putString(contactNumber + "RINGTONE_URI", ringtoneUri);
                    refreshSummaries();
                } }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String messageNotificationToneUri = uri.toString();
                    AccountPreferences.putString(contactNumber + "NOTIFICATION_TONE_URI", messageNotificationToneUri);
                    refreshSummaries();
                } }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Handle toolbar on back pressed
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
