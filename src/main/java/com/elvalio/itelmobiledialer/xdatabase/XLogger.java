/*
 * Wraps Timber with a level fixed at construction; log sends each message to the Timber method for
 * that level and replaces a null message with "NULL".
 */
package com.elvalio.itelmobiledialer.xdatabase;

import timber.log.Timber;

public final class XLogger {
	public LogLevel level;

	public XLogger(LogLevel level) {
		this.level = level;
	}

	public enum LogLevel {
		VERBOSE, DEBUG, INFO, WARN, ERROR
	}

	public final void log(String s) {
		if (s == null) {
			s = "NULL";
		}
		switch (this.level) {
		case VERBOSE:
			Timber.v(s);
			break;
		case DEBUG:
			Timber.d(s);
			break;
		case INFO:
			Timber.i(s);
			break;
		case WARN:
			Timber.w(s);
			break;
		case ERROR:
			Timber.e(s);
			break;
		default:
			Timber.d(s);
		}
	}
}
