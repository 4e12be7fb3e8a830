/*
 * Handles the result of a call-forwarding deactivation request for the dashboard. Success and
 * failure both run DashboardActivity.afterForwardingDeactivation, and failure first shows a long
 * toast; cancellation does nothing.
 */
package app.dialer.listeners;

import android.widget.Toast;

import api.ApiCallback;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class CallForwardingOffCallback
        implements ApiCallback {

    public final DashboardActivity activity;

    public CallForwardingOffCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String str) {
        DashboardActivity.afterForwardingDeactivation(activity);
    }

    @Override
    public final void onFailure(String str) {
        Toast.makeText(activity, R.string.gsm_call_forwarding_deactivation_failed, Toast.LENGTH_LONG).show();
        // This runs on failure as well, so the dashboard's post-deactivation step happens whatever
        // the outcome.
        DashboardActivity.afterForwardingDeactivation(activity);
    }

    @Override
    public final void onCancel() {
    }
}
