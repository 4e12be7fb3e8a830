/*
 * Dismiss listener that closes the held StartupPermissionsActivity as soon as the dialog goes
 * away, however it was dismissed.
 */
package permissions;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

public final class FinishOnDismissListenerAlt implements DialogInterface.OnDismissListener {

    public final StartupPermissionsActivity activity;

    public FinishOnDismissListenerAlt(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Only the stored activity is finished; the dialog passed in is not touched.
        this.activity.finish();
    }
}
