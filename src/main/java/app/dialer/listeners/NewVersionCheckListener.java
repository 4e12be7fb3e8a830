/*
 * Stores the inverse of the checkbox under "shownewversion": checking it saves false and
 * unchecking saves true, and apply writes the preference asynchronously.
 */
package app.dialer.listeners;

import android.widget.CompoundButton;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class NewVersionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final DashboardActivity activity;

    public NewVersionCheckListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.prefs.edit().putBoolean("shownewversion", !isChecked).apply();
    }
}
