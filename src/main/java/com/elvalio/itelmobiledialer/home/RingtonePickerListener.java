/*
 * Handles the ringtone-source choice in ContactDetailsActivity. Option 0 opens the system ringtone
 * picker, preselected with the contact's stored URI. Any other option shows a single-choice list
 * of bundled raw ringtones. Each tap previews through activity.ringtonePlayer, and OK stores the
 * last tapped tone under transNumber plus "RINGTONE_URI". Every way of closing the list stops and
 * resets the preview player.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import timber.log.Timber;

public final class RingtonePickerListener implements DialogInterface.OnClickListener {
    public final ContactDetailsActivity activity;

    public RingtonePickerListener(ContactDetailsActivity contactDetailsActivity) {
        this.activity = contactDetailsActivity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = 0;
        if (which == 0) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The per-contact key is transNumber with "RINGTONE_URI" appended. When nothing is
            // stored, DefaultRingtone's URI is preselected.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AccountPreferences.getString(activity.transNumber + "RINGTONE_URI",
                    DefaultRingtone.getDefaultRingtoneUri())));
            Timber.e(Uri.parse(AccountPreferences.getString(activity.transNumber + "RINGTONE_URI",
                    DefaultRingtone.getDefaultRingtoneUri())).toString());

            // The silent entry is hidden and the default entry is shown.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Request code 12 identifies the picker's result when it returns to the activity.
            activity.startActivityForResult(intent, 12);
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        // Labels are just "Ringtone 1" to "Ringtone n". List position i is later used as the key
        // into ringtoneNames.
        CharSequence[] ringtones = new CharSequence[activity.ringtoneNames.size()];

        for (i = 0; i < activity.ringtoneNames.size(); i++) {
            ringtones[i] = "Ringtone " + (i + 1);
        }

        String title = activity.getString(R.string.select_mobitan_ringtone);
        dialogBuilder.setTitle(title);

        // Every tapped position is appended, and only the last is saved. Closing without a tap
        // leaves the stored URI unchanged.
        final ArrayList chosen = new ArrayList();

        // -1 means no bundled ringtone is currently selected
        int selectedItem = -1;

        String fileName = "";

        String uri = AccountPreferences.getString(activity.transNumber + "RINGTONE_URI",
                DefaultRingtone.getDefaultRingtoneUri());
        // A tone is preselected only when the stored URI points into this package's raw resources.
        // For example, ".../raw/tone_a" yields "tone_a", and the key of the matching name becomes
        // the checked item. With no match the value stays -1 and nothing is checked.
        if (uri.contains("android.resource://com.babilonm.app/raw")) {
            fileName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            for(final Map.Entry<Integer, String> entry : activity.ringtoneNames.entrySet()) {
                if(entry.getValue().equals(fileName)) {
                    selectedItem = entry.getKey();
                }
            }
        }

        dialogBuilder.setSingleChoiceItems(ringtones, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // stop and reset return the player to idle so that a new data source can be
                    // set for each tap.
                    if (activity.ringtonePlayer != null) {
                        activity.ringtonePlayer.stop();
                        activity.ringtonePlayer.reset();
                    }
                    activity.ringtonePlayer.setDataSource(activity,
                            Uri.parse("android.resource://" + activity.getPackageName() + "/raw/"+ activity.ringtoneNames.get(which)));
                    // The position is recorded after setDataSource succeeds but before prepare. If
                    // prepare throws an IOException, the tone is still saved on OK.
                    chosen.add(which);
                    activity.ringtonePlayer.prepare();
                    activity.ringtonePlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        dialogBuilder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preview is stopped before the choice is saved.
                if (activity.ringtonePlayer != null) {
                    activity.ringtonePlayer.stop();
                    activity.ringtonePlayer.reset();
                }
                if (chosen.size() > 0) {
                    AccountPreferences.putString(activity.transNumber + "RINGTONE_URI",
                            new StringBuilder("android.resource://").append(activity.getPackageName()).append("/raw/")
                                    .append(activity.ringtoneNames.get(chosen.get(chosen.size() - 1))).toString());
                    Timber.e("android.resource://" + activity.getPackageName() + "/raw/"+ activity.ringtoneNames.get(chosen.get(chosen.size() - 1)));
                }
            }
        });

        // Dismissal from any button or from cancel stops the preview, so sound never outlives the
        // dialog.
        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (activity.ringtonePlayer != null) {
                    activity.ringtonePlayer.stop();
                    activity.ringtonePlayer.reset();
                }
            }
        };
        dialogBuilder.setOnDismissListener(onDismiss);

        // Cancel also stops and resets the player, and the dismiss listener may then do the same
        // again.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (activity.ringtonePlayer != null) {
                    activity.ringtonePlayer.stop();
                    activity.ringtonePlayer.reset();
                }
            }
        });
        dialogBuilder.show();
    }
}
