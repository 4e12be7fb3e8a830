/*
 * Moves the startup permission sequence on after the contacts prompt. Each answer builds a new
 * BootAndNetworkPermissionCaller for the activity and requests through it with a fresh
 * StartupCallbackM, so a refusal does not halt startup.
 */
package permissionsupport;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller;

import app.runtimepermission.PermissionCallback;
import permissions.StartupCallbackM;

/**
 * Contacts answered (or already granted). Either answer goes on with StartupCallbackM, like RuntimePermissionRetryCallback.
 */
public final class ContactPermissionCallback implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public ContactPermissionCallback(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackM(activity));
    }

    @Override
    public final void onDenied() {
        // Delegates to onGranted, so a denial takes exactly the same next step as a grant.
        onGranted();
    }
}
