/*
 * When the dialog is dismissed and AutoStartHelper.isXiaomiDevice() is true, shows
 * AutoStartHelper.showXiaomiDialog with a FinishOnDismissListener, so the activity finishes once
 * that second dialog closes. Otherwise the activity finishes at once.
 */
package permissions;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.autostart.AutoStartHelper;

public final class StartupDismissListener implements DialogInterface.OnDismissListener {

    public final StartupPermissionsActivity activity;

    public StartupDismissListener(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (AutoStartHelper.isXiaomiDevice()) {
            AutoStartHelper.showXiaomiDialog(activity, new FinishOnDismissListener(activity));
        } else {
            activity.finish();
        }
    }
}
