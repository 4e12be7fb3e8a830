/*
 * Restarts the app through NetworkUtil when restart now is chosen, then dismisses the dialog.
 * LanguageChangeDialogListener offers this choice after a language change.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class RestartNowClickListener implements DialogInterface.OnClickListener {
    public final DashboardActivity activity;

    public RestartNowClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkUtil.restartApp(activity);
        dialog.dismiss();
    }
}
