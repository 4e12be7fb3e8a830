/*
 * PermissionCallback whose granted and denied paths both call
 * StartupPermissionsActivity.onStartupStepM with the held activity. A refusal therefore does not
 * stop the startup sequence.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackM implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackM(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepM(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepM(this.activity);
    }
}
