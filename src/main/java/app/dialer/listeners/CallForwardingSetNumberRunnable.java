/*
 * Timeout check for the call forwarding number screen: if the activity has not set its responded
 * flag by the time this runs, the screen finishes with an error and a short network toast is
 * shown.
 */
package app.dialer.listeners;

import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.CallForwardingSetNumberActivity;

public final class CallForwardingSetNumberRunnable implements Runnable {
    public final CallForwardingSetNumberActivity activity;

    public CallForwardingSetNumberRunnable(CallForwardingSetNumberActivity setNumberActivity) {
        this.activity = setNumberActivity;
    }

    @Override
    public final void run() {
        if (!this.activity.responded) {
            CallForwardingSetNumberActivity.finishWithError(this.activity);
            Toast.makeText(this.activity.getApplicationContext(), R.string.network_dialog_title, Toast.LENGTH_SHORT).show();
        }
    }
}
