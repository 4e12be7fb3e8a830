/*
 * Opens the app's own store page, found by its package name, and then dismisses the dashboard's
 * updateDialog2.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class ShareAppClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    public ShareAppClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openMarketPage(activity.getPackageName());
        activity.updateDialog2.dismiss();
    }
}
