/*
 * Moves the startup permission sequence on after the location prompt. Each answer builds a new
 * BootAndNetworkPermissionCaller for the activity and requests through it with a fresh
 * StartupCallbackP, so a refusal does not halt startup.
 */
package permissionsupport;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller;

import app.runtimepermission.PermissionCallback;
import permissions.StartupCallbackP;

/**
 * Location answered. Either answer goes on with StartupCallbackP, like RuntimePermissionRetryCallback.
 */
public final class LocationPermissionCallback implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public LocationPermissionCallback(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackP(activity));
    }

    @Override
    public final void onDenied() {
        // Delegates to onGranted, so a denial takes exactly the same next step as a grant.
        onGranted();
    }
}
