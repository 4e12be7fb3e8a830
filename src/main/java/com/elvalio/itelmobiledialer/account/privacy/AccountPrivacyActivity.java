/*
 * Shows the current profile-picture and status privacy labels and lets the user change each one
 * through a three-option single-choice dialog. choose preselects the stored option from
 * AccountPreferences.getInt and passes the activity and the setting key to PrivacyClickListener.
 * onPrivacyChanged rereads both labels through AccountPreferences.getPrivacyLabel, once at
 * creation and again whenever it is called.
 */
package com.elvalio.itelmobiledialer.account.privacy;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import account.privacy.PrivacyClickListener;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import listeners.HomeUpClickListener;

/** Who sees the profile picture and the status: everyone, my contacts or nobody. */
public class AccountPrivacyActivity extends BaseActivity {

    public TextView profilePicturePrivacy, statusPrivacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_privacy_layout);
        findViewById(R.id.ivClose).setOnClickListener(new HomeUpClickListener(this));
        profilePicturePrivacy = findViewById(R.id.tvProfilePicturePrivacy);
        statusPrivacy = findViewById(R.id.tvStatusPrivacy);
        profilePicturePrivacy.setOnClickListener(v -> choose("PROFILE_PICTURE_PRIVACY"));
        statusPrivacy.setOnClickListener(v -> choose("STATUS_PRIVACY"));
        onPrivacyChanged();
    }

    private void choose(String setting) {
        // The stored int is an index into this array: 0 is everyone, 1 is my contacts and 2 is
        // nobody; for example, a stored 2 opens the dialog with nobody checked.
        String[] choices = {getString(R.string.everyOne), getString(R.string.myContacts), getString(R.string.nobody)};
        new AlertDialog.Builder(this).setSingleChoiceItems(choices, AccountPreferences.getInt(setting),
                new PrivacyClickListener(this, setting)).show();
    }

    public void onPrivacyChanged() {
        profilePicturePrivacy.setText(AccountPreferences.getPrivacyLabel(getResources(), "PROFILE_PICTURE_PRIVACY"));
        statusPrivacy.setText(AccountPreferences.getPrivacyLabel(getResources(), "STATUS_PRIVACY"));
    }
}
