/*
 * Shows and edits one contact's notification settings: notification tone, ringtone, chat popup,
 * and vibration for chats and for calls. Each setting is stored under a key made by putting the
 * contact number from the launching intent in front of a fixed suffix, so onCreate must read that
 * number before refreshSummaries runs. Each handler method opens a choice dialog or the system
 * ringtone picker, writes the choice to AccountPreferences or Prefs, and then calls
 * refreshSummaries, which rereads every key and redraws the labels. System picker results return
 * through onActivityResult, told apart by request codes 12 and 18, while one MediaPlayer that the
 * lifecycle callbacks manage previews the bundled tones.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import app.prefs.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BuddyNotificationsSettingsActivity extends BaseActivity {

    /**
     * Holds this activity so that the preview lambdas can pass it as the Context to setDataSource.
     */
    public BuddyNotificationsSettingsActivity activity;
    public String contactNumber;
    public TextView ringToneText;
    public TextView notificationToneText;
    public TextView popupNotificationText;
    public TextView vibrateChatText;
    public TextView vibrateCallText;
    /**
     * Shared preview player. The lifecycle methods below release it and set it to null when the
     * screen leaves the foreground, then create a new one on return, so it is null only between
     * onPause and the next onStart or onResume.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public Toolbar toolbar;

    // Raw resource names of the bundled ringtones, keyed by their position in the picker list
    public final HashMap<Integer, String> ringtoneResources = new HashMap<Integer, String>() {{
        // Keys run from 0 to 7 with no gaps. handleRingtone relies on this when it builds list
        // labels from size() and looks up each tapped position here.
        put(0, "ringtone_one");
        put(1, "ringtone_two");
        put(2, "ringtone_three");
        put(3, "ringtone_four");
        put(4, "ringtone_five");
        put(5, "ringtone_six");
        put(6, "ringtone_seven");
        put(7, "ringtone_eight");
    }};

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings_im);

        Timber.e("kuch to bata");
        activity = this;
        Intent thisIntent = getIntent();
        // Every preference key in this class is this number plus a suffix, so number 12345 gives
        // 12345RINGTONE_URI. It must be set before refreshSummaries below.
        contactNumber = thisIntent.getExtras().getString("CONTACT_NUMBER");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.notifications));
        }

        // The views must be bound before refreshSummaries, which writes into them.
        notificationToneText = findViewById(R.id.tvNotificationTone);
        vibrateChatText = findViewById(R.id.tvVibrateTypeForChat);
        popupNotificationText = findViewById(R.id.tvPopupNotificationType);

        ringToneText = findViewById(R.id.tvRingTone);
        vibrateCallText = findViewById(R.id.tvVibrateTypeForCall);
        refreshSummaries();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onStop follows onPause, and setting the field to null here makes the release check in
        // onStop skip a second release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onStart runs before onResume, so this check keeps the player just created there. After
        // only a pause, this line creates the player again.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Rereads all five settings for the contact, falling back to the given defaults when a key is
     * absent, and writes a label for each. Every setter in this class calls it after saving.
     */
    public final void refreshSummaries() {
        String notificationUri = AccountPreferences.getString(contactNumber + "NOTIFICATION_TONE_URI", ChatLogManager.getDefaultNotificationToneUri());
        Ringtone notificationTone = RingtoneManager.getRingtone(this, Uri.parse(notificationUri));
        String notificationToneName = notificationTone.getTitle(this);
        notificationToneText.setText(notificationToneName);

        String tone = AccountPreferences.getString(contactNumber + "RINGTONE_URI", DefaultRingtone.getDefaultRingtoneUri());
        Ringtone ringtoneTone = RingtoneManager.getRingtone(this, Uri.parse(tone));
        String ringtoneName = ringtoneTone.getTitle(this);

        // Bundled tones are labelled by their list position rather than their title. For
        // .../raw/ringtone_three the file name is ringtone_three, its key is 2 and the label is
        // Ringtone 3. If no entry matches, the ringtone label keeps its previous text.
        if (tone.contains("android.resource://com.babilonm.app/raw")) {
            String toneFile = tone.substring(tone.lastIndexOf('/') + 1, tone.length());

            for (Map.Entry<Integer, String> resource : ringtoneResources.entrySet()) {
                if (resource.getValue().equals(toneFile)) {
                    ringToneText.setText("Ringtone " + Integer.toString(resource.getKey() + 1));
                }
            }
        } else {
            ringToneText.setText(ringtoneName);
        }

        // When nothing is saved, popup defaults to on and each vibration setting defaults to code
        // 1.
        boolean popupEnabled = Prefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true);
        popupNotificationText.setText(getString(popupEnabled ? R.string.always_show_popup : R.string.no_popup));

        int vType = Prefs.getInt(contactNumber + "VIBRATION_IN_IM", 1);
        vibrateChatText.setText(getVibrationLabel(vType));

        vType = Prefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1);
        vibrateCallText.setText(getVibrationLabel(vType));
    }

    /**
     * Maps a stored vibration code to its label. Codes 0 to 3 follow the same order as the items
     * in both vibration dialogs, and any other code gives an empty label.
     */
    public final String getVibrationLabel(int vType) {
        if (vType == 0) {
            return getString(R.string.off_camel);
        } else if (vType == 1) {
            return getString(R.string.default_camel);
        } else if (vType == 2) {
            return getString(R.string.short_camel);
        } else if (vType == 3) {
            return getString(R.string.long_camel);
        }

        return "";
    }

    public void handleNotificationTone(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
        // A null existing URI opens the picker with no tone preselected. The result comes back to
        // onActivityResult under request code 18.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(intent, 18);
    }

    public void handlePopupNotification(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.no_popup), getString(R.string.always_show_popup)};

        boolean popupEnabled = Prefs.getBoolean(contactNumber + "POPUP_NOTIFICATION", true);
        // Item 0 is off and item 1 is on, so the checked index is 1 when popups are enabled.
        builder.setSingleChoiceItems(items, popupEnabled ? 1 : 0, (dialog, which) -> {
            if (which == 0) {
                Prefs.putBoolean(contactNumber + "POPUP_NOTIFICATION", false);
                refreshSummaries();
            } else {
                Prefs.putBoolean(contactNumber + "POPUP_NOTIFICATION", true);
                refreshSummaries();
            }

            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.popup_notification);
        builder.show();
    }

    public void handleRingtone(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] items = new CharSequence[]{
                getString(R.string.phone_ringtone), getString(R.string.mobitan_ringtone)};
        // Item 0 hands off to the system picker, whose result arrives under request code 12. Item
        // 1 opens a list of the bundled tones.
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                String ringtoneUri = AccountPreferences.getString(contactNumber + "RINGTONE_URI", DefaultRingtone.getDefaultRingtoneUri());
                Uri currentTone = Uri.parse(ringtoneUri);
                // The saved or default ringtone is preselected, the silent choice is hidden and
                // the default choice is offered.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                startActivityForResult(intent, 12);
            } else {
                final AlertDialog.Builder builders = new AlertDialog.Builder(this);
                // Labels use position plus one, so index 0 reads Ringtone 1.
                CharSequence[] items1 = new CharSequence[ringtoneResources.size()];
                for (int i = 0; i < ringtoneResources.size(); i++) {
                    items1[i] = "Ringtone " + Integer.toString(i + 1);
                }

                builders.setTitle(getString(R.string.select_mobitan_ringtone));
                // Records every tapped position in order. Only the last one is saved when OK is
                // pressed.
                ArrayList<Integer> integer_list = new ArrayList<>();
                // Previews the tapped ringtone and remembers the choice
                builders.setSingleChoiceItems(items1, -1, (dialog1, which1) -> {
                    try {
                        // Stopping and resetting returns the player to its idle state, which
                        // setDataSource requires after an earlier preview was loaded.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }
                        mediaPlayer.setDataSource(activity, Uri.parse("android.resource://" + getPackageName()
                                + "/raw/" + ringtoneResources.get(which1)));

                        integer_list.add(which1);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                });
                // Saves the last previewed ringtone
                builders.setPositiveButton(getString(R.string.ok), (dialog1, which1) -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    // Tapping 2 and then 5 leaves [2, 5], so ringtone_six is stored. With no taps
                    // nothing is saved, but the labels are still refreshed.
                    if (integer_list.size() > 0) {
                        AccountPreferences.putString(contactNumber + "RINGTONE_URI", "android.resource://"
                                + getPackageName() + "/raw/" + ringtoneResources.get(integer_list.get(integer_list.size()-1)));
                        Timber.e( "android.resource://"
                                + getPackageName() + "/raw/" + ringtoneResources.get(integer_list.get(integer_list.size()-1)));
                    }
                    refreshSummaries();

                });
                // Closing the list in any way stops a preview that is still playing.
                DialogInterface.OnDismissListener dismissListener = dialog1 -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }

                };
                builders.setOnDismissListener(dismissListener);
                builders.setOnCancelListener(dialog12 -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }

                });

                builders.show();
            }
        });
        builder.show();
    }

    public void handleVibrateType(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.off_camel), getString(R.string.default_camel),
                getString(R.string.short_camel), getString(R.string.long_camel)};

        int vType = Prefs.getInt(contactNumber + "VIBRATION_IN_IM", 1);
        // The stored code also serves as the checked index, because the items are listed in code
        // order.
        builder.setSingleChoiceItems(items, vType, (dialog, which) -> {
            if (which == 0) {
                // Each branch stores the tapped index itself as the vibration code.
                Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 0);
                refreshSummaries();
            }
            if (which == 1) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 1);
                refreshSummaries();
            }
            if (which == 2) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 2);
                refreshSummaries();
            }
            if (which == 3) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_IM", 3);
                refreshSummaries();
            }
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    public void handleVibrateTypeForCall(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{
                getString(R.string.off_camel), getString(R.string.default_camel),
                getString(R.string.short_camel), getString(R.string.long_camel)};

        // Works like handleVibrateType, but uses the VIBRATION_IN_CALL key, which the call
        // vibration label reads.
        int vType = Prefs.getInt(contactNumber + "VIBRATION_IN_CALL", 1);
        builder.setSingleChoiceItems(items, vType, (dialog, which) -> {
            if (which == 0) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 0);
                refreshSummaries();
            }
            if (which == 1) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 1);
                refreshSummaries();
            }
            if (which == 2) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 2);
                refreshSummaries();
            }
            if (which == 3) {
                Prefs.putInt(contactNumber + "VIBRATION_IN_CALL", 3);
                refreshSummaries();
            }
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 12 comes from the system picker in handleRingtone and code 18 from
        // handleNotificationTone. Each branch saves the picked URI as a string under the matching
        // key.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves the saved ringtone unchanged and is only logged.
                if (uri != null) {

                    String ringtoneName = uri.toString();
                    AccountPreferences.putString(contactNumber + "RINGTONE_URI", ringtoneName);
                    refreshSummaries();

                } else {
                    AppLog.log("null uri");
                }
            } else {
                AppLog.log("Error");
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A cancelled picker or a null URI leaves the notification tone unchanged, and
                // nothing is logged.
                if (uri != null) {

                    String toneName = uri.toString();
                    AccountPreferences.putString(contactNumber + "NOTIFICATION_TONE_URI", toneName);
                    refreshSummaries();

                }
            }

        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes the screen. Other items return false, so they
        // are not consumed here.
        if (id == android.R.id.home) {
            BuddyNotificationsSettingsActivity.this.finish();
            return true;
        }
        return false;
    }
}
