// Stand-in for ACRA's crash reporter org.acra.ErrorReporter: reports are only logged.
package org.acra;

import android.util.Log;

public class ErrorReporter {
	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	// The same singleton as getInstance().
	public static ErrorReporter b() {
		return instance;
	}

	// handleException
	public void b(Throwable e) {
		Log.e("ErrorReporter", "Handled exception", e);
	}
}
