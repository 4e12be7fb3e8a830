/*
 * PermissionCallback that forwards both outcomes, granted and denied, to
 * StartupPermissionsActivity.onStartupStepK with the held activity. The next step therefore runs
 * whatever the user chose.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackK implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackK(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepK(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepK(this.activity);
    }
}
