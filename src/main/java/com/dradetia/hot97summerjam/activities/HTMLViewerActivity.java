/*
 * Shows an event web page, cached copy first. onCreate loads any copy kept from a previous visit
 * straight from disk. It then always starts WebPageLoader with the URL, which refreshes the view
 * with the fetched page. onDestroy cancels the loader before destroying the view.
 */
package com.dradetia.hot97summerjam.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.tasks.WebPageLoader;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.views.SeedWebView;

import java.io.File;

/**
 * A web page of the event (the "com.dradetia.url" extra; ActivityNavigator 104, the CachedHTML
 * action): the copy kept from an earlier visit shows at once, and WebPageLoader fetches the page,
 * keeps it in the "html" folder and shows that copy.
 */
public class HTMLViewerActivity extends BaseFragmentActivity {

	private SeedWebView webView;
	private WebPageLoader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);
		setRootView(findViewById(R.id.layout_root));
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(extras.getString("com.dradetia.pagetitle"));

		String url = extras.getString("com.dradetia.url");
		webView = (SeedWebView) findViewById(R.id.html_viewer_web);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links opening inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());

		// The same place WebPageLoader keeps the page: "html/<name>/<name>.<ext>".
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		// The name needs a dot after its first character, e.g. "lineup.html" looks in the folder
		// "lineup"; names without one skip the cached copy but are still fetched.
		if (fileName.lastIndexOf(".") > 0) {
			File cached = new File(FileUtils.getDir(this, "html", fileName.substring(0, fileName.lastIndexOf(".")), true, false), fileName);
			if (cached.exists()) {
				webView.loadUrl("file:///" + cached.getPath());
			}
		}

		loader = new WebPageLoader(webView);
		loader.execute(new String[] { url });
	}

	@Override
	protected void onDestroy() {
		if (loader != null) {
			// Cancelled first, so the loader is stopped before the view it was given is destroyed.
			loader.cancel(true);
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
