/*
 * Holds readable and writable handles from the MessageDatabase helper and an INFO logger shared by
 * the contact and message DAOs and inserters; initDatabases must run before any of them.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import messaging.MessageDatabase;

public final class LoggedDatabaseHandles {
	public static SQLiteDatabase readableDatabase;
	public static SQLiteDatabase writableDatabase;
	public static XLogger logger;

	public static void initDatabases() {
		readableDatabase = MessageDatabase.instance.dbHelper.getReadableDatabase();
		writableDatabase = MessageDatabase.instance.dbHelper.getWritableDatabase();
		logger = new XLogger(XLogger.LogLevel.INFO);
	}
}
