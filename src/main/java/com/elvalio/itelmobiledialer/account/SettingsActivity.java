package com.elvalio.itelmobiledialer.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.dialer.listeners.ClearDataDialogListener;
import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.privacy.AccountPrivacyActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The settings hub: profile, privacy, account, chat, notification and data usage settings, and
 * clearing all of the app's data.
 */
public class SettingsActivity extends BaseActivity {

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        findViewById(R.id.ivClose).setOnClickListener(new SettingsCloseListener(this));
        open(R.id.tvEditProfile, EditProfileActivity.class);
        open(R.id.tvPrivacy, AccountPrivacyActivity.class);
        open(R.id.tvAccount, AccountActivity.class);
        open(R.id.tvChatSettings, ChatSettingsActivity.class);
        open(R.id.tvNotificationSettings, NotificationSettingsActivity.class);
        open(R.id.tvDataUsage, DataUsageSettingsActivity.class);
        findViewById(R.id.tvClearData).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.areYouSure)
                .setPositiveButton(R.string.ok, new ClearDataDialogListener(this))
                .setNegativeButton(R.string.cancel, new CancelDialogClickListener()).show());
    }

    private void open(int rowId, Class<?> screen) {
        findViewById(rowId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    /** Removes the user's account from the phone's accounts, where the start screen added it. */
    public void resetAccount() {
        AccountManager.get(this).removeAccountExplicitly(new Account(UserPrefs.getUsername(), getPackageName()));
    }

    /** The per-account settings go back to their defaults at the next sign-in. */
    public void resetSettings() {
        AccountPreferences.preferences.edit().clear().commit();
    }
}
