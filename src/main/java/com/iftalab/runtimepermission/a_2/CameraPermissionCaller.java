/*
 * Names the camera permission as a one-member group for RuntimePermissionCaller to check and
 * request.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Camera.
 */
public final class CameraPermissionCaller extends RuntimePermissionCaller {

    public CameraPermissionCaller(Activity activity) {
        super(activity, Manifest.permission.CAMERA);
    }
}
