/*
 * Stands in for the Barcode Scanner's InactivityTimer (com.google.zxing.client.android, not
 * served): finishes the scan screen after five minutes without a decode, to save the battery.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FinishListener finisher;

	public InactivityTimer(Activity activity) {
		finisher = new FinishListener(activity);
		onActivity();
	}

	public void onActivity() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
