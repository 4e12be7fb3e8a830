/*
 * Saves the chosen language, closes the choice dialog and then asks whether to restart now or
 * later. The language index is stored before the question is asked, so choosing later still keeps
 * the new language. Restart now is handled by RestartNowClickListener, and restart later only
 * dismisses the question.
 */
package app.dialer.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.prefs.LanguagePrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class LanguageChangeDialogListener implements DialogInterface.OnClickListener {
    public final DashboardActivity activity;

    public LanguageChangeDialogListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LanguagePrefs.setLanguage(which);
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.areYouSure));
        builder.setMessage(activity.getString(R.string.appRestartRequireToChangeLanguage));
        builder.setPositiveButton(activity.getString(R.string.restart_now),
                new RestartNowClickListener(activity));
        builder.setNegativeButton(activity.getString(R.string.restart_later),
                new CancelDialogClickListener());
        builder.create().show();
    }
}
