package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.internal.drive.u3_2;

public final class LoggedDatabaseHandles {
	public static SQLiteDatabase readableDatabase;
	public static SQLiteDatabase writableDatabase;
	public static XLogger logger;

	/**
	 * Must run before ContactDao or ContactFavouriteSetter use writableDatabase.
	 */
	public static void initDatabases() {
		readableDatabase = u3_2.a.getReadableDatabase();
		writableDatabase = u3_2.a.getWritableDatabase();
		logger = new XLogger(XLogger.LogLevel.INFO);
	}
}
