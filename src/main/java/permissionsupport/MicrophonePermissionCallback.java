/*
 * Moves the startup permission sequence on after the microphone prompt. Each answer builds a new
 * BootAndNetworkPermissionCaller for the activity and requests through it with a fresh
 * StartupCallbackN, so a refusal does not halt startup.
 */
package permissionsupport;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.iftalab.runtimepermission.a_2.BootAndNetworkPermissionCaller;

import app.runtimepermission.PermissionCallback;
import permissions.StartupCallbackN;

/**
 * Microphone answered. Either answer goes on with StartupCallbackN, like RuntimePermissionRetryCallback.
 */
public final class MicrophonePermissionCallback implements PermissionCallback {

    public final StartupPermissionsActivity activity;

    public MicrophonePermissionCallback(StartupPermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        BootAndNetworkPermissionCaller.create(activity).request(activity, new StartupCallbackN(activity));
    }

    @Override
    public final void onDenied() {
        // Delegates to onGranted, so a denial takes exactly the same next step as a grant.
        onGranted();
    }
}
