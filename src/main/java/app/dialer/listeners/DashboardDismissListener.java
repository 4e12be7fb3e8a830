/*
 * When the dashboard dialog is dismissed, shows the auto-start helper's dialog if that helper's
 * device check passes. The listener passed to that dialog does nothing when it is dismissed.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

import app.autostart.AutoStartHelper;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class DashboardDismissListener implements DialogInterface.OnDismissListener {
    public final DashboardActivity activity;

    public DashboardDismissListener(DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (AutoStartHelper.isXiaomiDevice()) {
            AutoStartHelper.showXiaomiDialog(this.activity, NoOpDismissListener.INSTANCE);
        }
    }
}
