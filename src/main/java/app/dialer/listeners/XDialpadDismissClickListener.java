/*
 * Closes the dialpad activity's error dialog when the bound view is tapped.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.XDialpadActivity;

public final class XDialpadDismissClickListener implements View.OnClickListener {
    public final XDialpadActivity activity;

    public XDialpadDismissClickListener(XDialpadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.errorDialog.dismiss();
    }
}
