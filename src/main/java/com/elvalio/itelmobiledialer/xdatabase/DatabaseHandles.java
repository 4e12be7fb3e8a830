package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.internal.drive.u3_2;

public final class DatabaseHandles {
	public static SQLiteDatabase readableDatabase;
	public static SQLiteDatabase writableDatabase;

	/**
	 * Must run before DAOs that use these static handles, or they stay null.
	 */
	public static void initDatabases() {
		readableDatabase = u3_2.a.getReadableDatabase();
		writableDatabase = u3_2.a.getWritableDatabase();
		XLogger.LogLevel level = XLogger.LogLevel.INFO;
	}
}
