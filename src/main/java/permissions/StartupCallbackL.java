/*
 * PermissionCallback that sends either result, grant or denial, to
 * StartupPermissionsActivity.onStartupStepL with the stored activity. The flow therefore moves on
 * regardless of the user's answer.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class StartupCallbackL implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public StartupCallbackL(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        StartupPermissionsActivity.onStartupStepL(this.activity);
    }

    @Override
    public final void onDenied() {
        StartupPermissionsActivity.onStartupStepL(this.activity);
    }
}
