/*
 * Groups reading contacts, writing contacts and getting accounts, so RuntimePermissionCaller
 * reports success only when all three are granted.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Contacts and accounts.
 */
public final class ContactPermissionCaller extends RuntimePermissionCaller {

    public ContactPermissionCaller(Activity activity) {
        super(activity, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
    }
}
