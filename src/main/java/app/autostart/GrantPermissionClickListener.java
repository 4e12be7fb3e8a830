/*
 * Handles a dialog button, whichever one was pressed, by opening the system settings page for the
 * app's own package in a new task.
 */
package app.autostart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's system details page, the screen AutoStartHelper checks for on Xiaomi.
 */
public final class GrantPermissionClickListener implements DialogInterface.OnClickListener {

    public final Context context;

    public GrantPermissionClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // The flag is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
