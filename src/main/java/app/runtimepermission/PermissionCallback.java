package app.runtimepermission;

/**
 * Hears the answer to one runtime-permission request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
