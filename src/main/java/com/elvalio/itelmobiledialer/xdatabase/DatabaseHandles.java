/*
 * Holds readable and writable handles from the MessageDatabase helper for CallLogDao and
 * MessageStatusDao; initDatabases must run before either uses writableDatabase.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import messaging.MessageDatabase;

public final class DatabaseHandles {
	public static SQLiteDatabase readableDatabase;
	public static SQLiteDatabase writableDatabase;

	public static void initDatabases() {
		readableDatabase = MessageDatabase.instance.dbHelper.getReadableDatabase();
		writableDatabase = MessageDatabase.instance.dbHelper.getWritableDatabase();
		XLogger.LogLevel level = XLogger.LogLevel.INFO;
	}
}
