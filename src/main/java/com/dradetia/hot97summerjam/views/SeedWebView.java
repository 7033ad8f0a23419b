/*
 * WebView that clears a stored double-tap hint counter in its "WebViewSettings" preferences on
 * creation and defers the real destroy. The first destroy call only schedules destroyTask on a
 * Handler for the zoom controls timeout plus one second; when it runs it sets destroying and calls
 * destroy again, which now reaches WebView.destroy.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.webkit.WebView;

public class SeedWebView extends WebView {
	
	/**
	 * One second beyond the platform zoom controls timeout, in milliseconds.
	 */
	private static final long zoomControlsHideDelay = ViewConfiguration.getZoomControlsTimeout() + 1000L;

	/**
	 * Set only by destroyTask; while false, destroy just reschedules.
	 */
	private boolean destroying;

	public SeedWebView(Context context) {
		super(context);
		this.resetDoubleTapToast(context);
	}
	
	public SeedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.resetDoubleTapToast(context);
	}
	
	public SeedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.resetDoubleTapToast(context);
	}
	
	private void resetDoubleTapToast(Context context){
		SharedPreferences preferences = context.getSharedPreferences("WebViewSettings", Context.MODE_PRIVATE);
        // A missing key defaults to 1, so it is written as 0 too; an existing 0 causes no write.
        int count = preferences.getInt("double_tap_toast_count", 1);
        if(count > 0)
            preferences.edit().putInt("double_tap_toast_count", 0).commit();
	}
	
	/**
	 * Created while the view is constructed, so it posts to that thread's looper.
	 */
	private Handler handler = new Handler();

	@Override
	public void destroy() {
		if(!destroying) {
			// postpone the real destroy until the zoom controls timeout has passed
			handler.removeCallbacks( destroyTask );
			// Removing first keeps only one pending task, so repeated destroy calls push the
			// deadline back.
			handler.postDelayed(destroyTask, SeedWebView.zoomControlsHideDelay);
		}
		else {
			super.destroy();
			
		}
	}

	
	private Runnable destroyTask = new Runnable(){
		@Override
		public void run() {
			handler.removeCallbacks( destroyTask );
			
			// Must be set before the call below, otherwise destroy would schedule itself again
			// instead of destroying.
			SeedWebView.this.destroying = true;
			
			SeedWebView.this.destroy();
			}
		};
}
