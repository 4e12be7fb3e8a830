/*
 * Button listener that opens the system app-details settings screen for this app's own package,
 * then dismisses the dialog while the activity stays open.
 */
package permissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;

public final class VideoPermissionSettingsListener implements DialogInterface.OnClickListener {

    public final VideoPermissionRequestActivity activity;

    public VideoPermissionSettingsListener(VideoPermissionRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A package: URI with the activity's package name and no fragment selects this app on the
        // details screen.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), (String)null));
        // NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
        dialog.dismiss();
    }
}
