/*
 * Holds a readable handle from the MessageDatabase helper and an INFO logger, both filled by
 * initDatabases, which must run before use.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

import messaging.MessageDatabase;

public final class LoggedDatabase {
	public static SQLiteDatabase readableDatabase;
	public static XLogger logger;

	public static void initDatabases() {
		readableDatabase = MessageDatabase.instance.dbHelper.getReadableDatabase();
		MessageDatabase.instance.dbHelper.getWritableDatabase();
		logger = new XLogger(XLogger.LogLevel.INFO);
	}
}
