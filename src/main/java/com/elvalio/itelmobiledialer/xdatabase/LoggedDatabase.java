package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.internal.drive.u3_2;

public final class LoggedDatabase {
	public static SQLiteDatabase readableDatabase;
	public static XLogger logger;

	/**
	 * Sets readableDatabase and logger. Callers must run this before using either.
	 */
	public static void initDatabases() {
		readableDatabase = u3_2.a.getReadableDatabase();
		u3_2.a.getWritableDatabase();
		logger = new XLogger(XLogger.LogLevel.INFO);
	}
}
