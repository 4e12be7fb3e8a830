package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Contacts and accounts.
 */
public final class c_2 extends RuntimePermissionCaller {

    public c_2(Activity activity) {
        super(activity, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
    }
}
