/*
 * Shows one alert with the network message and finishes the activity when the alert is dismissed,
 * so the activity lives only as long as its dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.babilonm.app.R;

/** A dialog of a known kind (extra KEY_DIALOG_TYPE) over the current screen. */
public class DialogActivity extends Activity {
    public enum DialogType {
        NO_INTERNET
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OK button has no listener of its own, so pressing it only dismisses the dialog, and
        // the dismiss listener then finishes.
        new AlertDialog.Builder(this)
                .setMessage(R.string.network_dialog_title)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
