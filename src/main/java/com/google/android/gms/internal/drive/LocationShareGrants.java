package com.google.android.gms.internal.drive;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.AppConfig;

import messaging.MessageDatabase;

/**
 * The app's location-sharing grants (the package name is left from the shrinker).
 */
public final class LocationShareGrants {

    /** The time location sharing was granted to the number; -1 when never. */
    public static long grantedTime(String number) {
        Cursor c = MessageDatabase.getInstance(AppConfig.getInstance().context).readDb.rawQuery(
                "SELECT location_request_expire_time FROM location_request_table WHERE number = ?", new String[]{String.valueOf(number)});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }
}
