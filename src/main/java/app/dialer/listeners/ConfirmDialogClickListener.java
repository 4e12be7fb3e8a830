/*
 * Dialog button listener for the dashboard that asks NetworkUtil to reconnect using the activity
 * and then dismisses the dialog. The button index is not checked, so any button wired to it
 * triggers a reconnect.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class ConfirmDialogClickListener
        implements DialogInterface.OnClickListener {

    public final DashboardActivity activity;

    public ConfirmDialogClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NetworkUtil.reconnect(activity);
        dialogInterface.dismiss();
    }
}
