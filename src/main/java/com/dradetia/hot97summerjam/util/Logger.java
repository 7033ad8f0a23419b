/*
 * Thin static wrappers over android.util.Log. info and log both write at info level, and the two
 * Throwable overloads, error and logError, make the same call. Tags come from makeTag.
 */
package com.dradetia.hot97summerjam.util;

import android.util.Log;

/**
 * Log calls under a tag made from the calling class.
 */
public class Logger {

	public static String makeTag(Class<?> type) {
		// The simple name drops the package, so two classes with the same name share a tag, and an
		// anonymous class gives an empty tag.
		return type.getSimpleName();
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}

	public static void logError(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
