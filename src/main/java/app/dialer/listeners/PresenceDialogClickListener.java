/*
 * Sets the dashboard's presence from the row picked in a choice dialog, then dismisses the dialog.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

public final class PresenceDialogClickListener implements DialogInterface.OnClickListener {
    public final DashboardActivity activity;

    public PresenceDialogClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Positions 0 to 3 map to online, away, busy and offline; any other value, such as a
        // negative button code, also sets offline.
        switch (which) {
            case 0:
                activity.setPresenceStatus("online");
                break;
            case 1:
                activity.setPresenceStatus("away");
                break;
            case 2:
                activity.setPresenceStatus("busy");
                break;
            case 3:
                activity.setPresenceStatus("offline");
                break;
            default:
                activity.setPresenceStatus("offline");
        }
        dialog.dismiss();
    }
}
