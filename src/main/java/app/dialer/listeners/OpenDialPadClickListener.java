/*
 * Opens DialPadActivity from the dashboard with an explicit intent when the bound view is tapped.
 */
package app.dialer.listeners;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;

public final class OpenDialPadClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    public OpenDialPadClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, DialPadActivity.class));
    }
}
