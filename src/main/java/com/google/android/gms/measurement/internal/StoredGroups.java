package com.google.android.gms.measurement.internal;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.AppConfig;

import java.util.ArrayList;

import messaging.MessageDatabase;

/**
 * The app's group list (the package name is left from the shrinker).
 */
public final class StoredGroups {

    /** The ids of all stored groups. */
    public static ArrayList<String> allGroupIds() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor c = MessageDatabase.getInstance(AppConfig.getInstance().context).readDb.rawQuery("SELECT groupid FROM group_table", null);
        while (c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids;
    }
}
