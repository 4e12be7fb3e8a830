/*
 * Keeps the stored GSM forwarding flag and the dashboard switch in step with the result of a
 * forwarding request. Success saves true and checks the switch, failure saves false and unchecks
 * it, and cancel changes nothing.
 */
package app.dialer.listeners;

import api.ApiCallback;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class GsmForwardingCallback
        implements ApiCallback {

    public final DashboardActivity activity;

    public GsmForwardingCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String str) {
        // commit writes synchronously, so the flag is stored before the switch is updated.
        activity.prefs.edit().putBoolean("gsm_forwarding", true).commit();
        activity.gsmForwardingSwitch.setChecked(true);
    }

    @Override
    public final void onFailure(String str) {
        activity.prefs.edit().putBoolean("gsm_forwarding", false).commit();
        activity.gsmForwardingSwitch.setChecked(false);
    }

    @Override
    public final void onCancel() {
    }
}
