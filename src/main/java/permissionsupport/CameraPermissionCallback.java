/*
 * Moves the startup permission sequence on after the camera prompt. Each answer builds a new
 * BootAndNetworkPermissionCaller for the activity and requests through it with a fresh
 * StartupCallbackO, so a refusal does not halt startup.
 */
package permissionsupport;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller;

import app.runtimepermission.PermissionCallback;
import permissions.StartupCallbackO;

/**
 * Camera answered. Either answer goes on with StartupCallbackO, like RuntimePermissionRetryCallback.
 */
public final class CameraPermissionCallback implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public CameraPermissionCallback(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackO(activity));
    }

    @Override
    public final void onDenied() {
        // Delegates to onGranted, so a denial takes exactly the same next step as a grant.
        onGranted();
    }
}
