/*
 * Restores the mute switch from the stored preference when a dialog closes, so the switch matches
 * the saved state whatever the dialog did.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import app.prefs.Prefs;

public final class MuteStateDismissListener implements DialogInterface.OnDismissListener {
    public final ContactDetailsActivity activity;

    public MuteStateDismissListener(ContactDetailsActivity contactDetailsActivity) {
        this.activity = contactDetailsActivity;
    }


    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The key is transNumber with RING_MUTE_STATUS appended, so "123" reads
        // "123RING_MUTE_STATUS". Only the exact value -1 checks the switch.
        if (Prefs.getLong(activity.transNumber + "RING_MUTE_STATUS") != -1L) {
            activity.muteSwitch.setChecked(false);
        } else {
            activity.muteSwitch.setChecked(true);
        }
    }
}
