/*
 * Dialog click handler that wipes local account data and restarts the app at the splash screen. It
 * clears the SIP account id, resets account and settings, deletes the queue and last contact
 * files, recreates the message tables and clears preferences. It then sends both exit intents,
 * waits a second and starts the splash screen in a fresh task. Any exception stops the sequence at
 * the step where it occurred, and the exception is only printed.
 */
package app.dialer.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.SettingsActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import messaging.MessageDatabase;

import java.io.File;

public final class ClearDataDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ClearDataDialogListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SettingsActivity settingsActivity = this.activity;
        try {
            SIPProvider.accountId = "";
            settingsActivity.resetAccount();
            settingsActivity.resetSettings();
            // deleteFile removes the files in the app's private files directory; the File checks
            // below look up the same names as relative paths.
            settingsActivity.deleteFile("MSG_QUEUE.txt");
            settingsActivity.deleteFile("LAST_CONTACT.txt");
            File file = new File("MSG_QUEUE.txt");
            if (file.exists()) {
                file.delete();
            }
            File file1 = new File("LAST_CONTACT.txt");
            if (file1.exists()) {
                file1.delete();
            }
            MessageDatabase.getInstance(settingsActivity).recreateTables();
            // The clear is applied first, so the op_code written back next is not wiped by it.
            settingsActivity.preferences.edit().clear().apply();
            // The operator code survives the reset
            if (settingsActivity.getString(R.string.opcode).length() > 0) {
                settingsActivity.preferences.edit().putString("op_code", settingsActivity.getString(R.string.opcode)).apply();
            }
            IntentUtil.sendExitIntent(settingsActivity);
            IntentUtil.sendExitGuiIntent(settingsActivity);
            try {
                // Waits one second after the exit intents before the splash screen is started.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(settingsActivity, SplashScreenActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the splash
            // screen starts alone in the new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingsActivity.startActivity(intent);
            settingsActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
