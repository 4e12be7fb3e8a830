/*
 * PermissionCallback that treats grant and denial alike: both call
 * StartupPermissionsActivity.onStartupStepN with the stored activity. The following step then runs
 * whatever the user decided.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackN implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackN(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepN(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepN(this.activity);
    }
}
