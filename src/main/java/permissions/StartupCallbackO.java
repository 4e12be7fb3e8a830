/*
 * PermissionCallback routing both the granted and the denied outcome to
 * StartupPermissionsActivity.onStartupStepO with the held activity. The sequence continues no
 * matter which answer came back.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackO implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackO(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepO(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepO(this.activity);
    }
}
