package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Storage.
 */
public final class b_2 extends RuntimePermissionCaller {

    public b_2(Activity activity) {
        super(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
