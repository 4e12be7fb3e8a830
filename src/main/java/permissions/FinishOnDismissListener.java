/*
 * Dismiss listener that finishes the held StartupPermissionsActivity whenever the dialog closes,
 * whatever caused the dismissal.
 */
package permissions;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

    public final StartupPermissionsActivity activity;

    public FinishOnDismissListener(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The dialog argument is not used; only the stored activity is finished.
        this.activity.finish();
    }
}
