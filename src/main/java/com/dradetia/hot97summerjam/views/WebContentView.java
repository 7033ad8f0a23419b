package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class WebContentView extends LinearLayout {
	private SeedWebView webView = null;
	
	private final int baseWebViewHeight = 320;
	private int webViewHeight	= baseWebViewHeight;
	private String webUrl;
	
	public WebContentView(Context context, SettingsStore settings, String webUrl) {
		this(context, settings, webUrl, -1);
	}
	
	public WebContentView(Context context, SettingsStore settings, String webUrl, int webViewHeight) {
		super(context);
		setGravity(Gravity.CENTER);
		
        // -1 means use the base height of 320.
        if (webViewHeight == -1) {
        	setWebViewHeight(baseWebViewHeight);
        } else {
        	setWebViewHeight(webViewHeight);
        }
        
        setWebUrl(webUrl);

        webView = new SeedWebView(context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getWebViewHeight()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(ColorUtils.parseHexColor(settings.getString("WebViewColor", "00000000")));
        webView.setWebViewClient(new WebViewClient() {
			// Links load inside this same WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
        // Returns true for every event, so the page itself never receives touches.
        webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	// Open the page URL when the touch is released
    				AppUtils.openUrl(v.getContext(), getWebUrl());
    				return true;
                }
				return true;
			}
		});
        addView(webView);
        
        loadUrl();
	}

	public void loadUrl() {
		webView.loadUrl(getWebUrl());
	}
	
	/**
	 * The value passed in is for density 2. Density 3 and up gives 1.5 times it, and lower than 2
	 * gives half, so 320 becomes 480 or 160 pixels.
	 */
	public void setWebViewHeight(int webViewHeight) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scale = metrics.density;
		
		if (scale >= 3) {
			this.webViewHeight = (int) (webViewHeight * 1.5);
		} else if (scale >= 2) {
			this.webViewHeight = webViewHeight;
		} else {
			this.webViewHeight = webViewHeight / 2;
		}		
	}
	
	public int getWebViewHeight() {
		return webViewHeight;
	}
	
	public void setWebUrl(String webUrl) {
		webUrl = webUrl.startsWith("http://") || webUrl.startsWith("https://") ? webUrl : "http://" + webUrl;
		this.webUrl = webUrl;
	}
	
	public String getWebUrl() {
		return this.webUrl;
	}
	
	public SeedWebView getWebView() {
		return webView;
	}
}
