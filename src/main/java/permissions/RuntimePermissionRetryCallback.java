/*
 * PermissionCallback that makes the same call whether the previous request was granted or denied.
 * It has BootAndNetworkPermissionCaller request on behalf of the held activity, and hands the
 * outcome to a new StartupCallbackK, so the startup flow continues either way.
 */
package permissions;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import app.runtimepermission.PermissionCallback;

public final class RuntimePermissionRetryCallback implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public RuntimePermissionRetryCallback(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackK(activity));
    }

    @Override
    public final void onDenied() {
        com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackK(activity));
    }
}
