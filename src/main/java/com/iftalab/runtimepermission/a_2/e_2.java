package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Camera.
 */
public final class e_2 extends RuntimePermissionCaller {

    public e_2(Activity activity) {
        super(activity, Manifest.permission.CAMERA);
    }
}
