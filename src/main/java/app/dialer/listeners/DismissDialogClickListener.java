/*
 * Dismisses the dashboard's updateDialog2 when the bound view is tapped; the share action closes
 * the same dialog.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    public DismissDialogClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.updateDialog2.dismiss();
    }
}
