/*
 * PermissionCallback that hands either outcome, grant or denial, to
 * StartupPermissionsActivity.onStartupStepP with the stored activity. The startup flow proceeds
 * independent of the user's choice.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackP implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackP(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepP(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepP(this.activity);
    }
}
