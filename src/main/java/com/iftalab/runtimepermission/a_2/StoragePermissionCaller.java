/*
 * Groups reading and writing external storage; the caller reports granted only when both are held.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Storage.
 */
public final class StoragePermissionCaller extends RuntimePermissionCaller {

    public StoragePermissionCaller(Activity activity) {
        super(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
