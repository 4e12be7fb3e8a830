/*
 * Applies the user's change to the GSM forwarding switch. It reads the switch's new state, shows a
 * progress dialog, and asks GsmCallForwarding to set forwarding to that state. On success it
 * toasts the outcome and saves the state under gsm_forwarding. On failure it toasts the error and
 * flips the switch back, leaving the saved flag as it was.
 */
package app.dialer.listeners;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import api.ApiCallback;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.GsmCallForwarding;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class GsmForwardingToggleListener implements View.OnClickListener {

    public final DashboardActivity activity;

    public GsmForwardingToggleListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // This is captured as a final value at click time, so the callback reports and saves the
        // requested state even if the switch changes in the meantime.
        final boolean isCheckedForwarding = activity.gsmForwardingSwitch.isChecked();
        // The dialog is stored on the activity so the callback below can dismiss it in either
        // outcome.
        activity.mProgressDialog = ProgressDialog.show(activity, AppStrings.getString(R.string.please_wait), AppStrings.getString(R.string.please_wait));
        GsmCallForwarding.setEnabled(isCheckedForwarding, new ApiCallback() {
            @Override
            public final void onSuccess(String str) {
                if (isCheckedForwarding) {
                    Toast.makeText(activity, R.string.gsm_forwrding_activated, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.gsm_call_forwarding_deactivation_sucess, Toast.LENGTH_LONG).show();
                }
                activity.prefs.edit().putBoolean("gsm_forwarding", isCheckedForwarding).commit();
                activity.mProgressDialog.dismiss();
            }

            @Override
            public final void onFailure(String str) {
                if (isCheckedForwarding) {
                    Toast.makeText(activity, R.string.gsm_call_forwarding_activation_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.gsm_call_forwarding_deactivation_failed, Toast.LENGTH_LONG).show();
                }
                activity.mProgressDialog.dismiss();
                // toggle reverses the user's change, so the switch again shows the state that was
                // in effect before the click.
                activity.gsmForwardingSwitch.toggle();
            }

            @Override
            public final void onCancel() {
            }
        });
    }
}
