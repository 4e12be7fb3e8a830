/*
 * Opens the system ringtone picker for the message tone or the ringtone and stores the picked uri
 * as a string in AccountPreferences.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/** The account's message tone and ringtone, picked with the system's picker. */
public class NotificationSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings_layout);
        findViewById(R.id.ivClose).setOnClickListener(new NotificationSettingsCloseListener(this));
        findViewById(R.id.tvNotificationTone).setOnClickListener(v -> pick(RingtoneManager.TYPE_NOTIFICATION, "NOTIFICATION_TONE_URI"));
        findViewById(R.id.tvRingTone).setOnClickListener(v -> pick(RingtoneManager.TYPE_RINGTONE, "RINGTONE_URI"));
    }

    private void pick(int type, String key) {
        // The request code is the ringtone type, which onActivityResult uses to choose the key;
        // the stored string, parsed, marks the current tone in the picker.
        startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AccountPreferences.getString(key, ""))), type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker can return no intent, and a null uri leaves the stored tone as it
        // was.
        Uri uri = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (resultCode == RESULT_OK && uri != null) {
            // Any code other than TYPE_RINGTONE is saved as the notification tone.
            AccountPreferences.putString(requestCode == RingtoneManager.TYPE_RINGTONE ? "RINGTONE_URI" : "NOTIFICATION_TONE_URI", uri.toString());
        }
    }
}
