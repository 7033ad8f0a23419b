/*
 * Shows a feed's photos as a slideshow in a web view. onCreate builds the view and a cancelable
 * progress dialog, then either extracts the stored feed file at once or downloads it first; both
 * tasks report back through the DataCallback methods. reject either starts the extract once a
 * download is done or passes the extracted script to showSlideshow, which fills the page template
 * and loads it. onDestroy nulls webView, so callbacks that arrive later do nothing.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.tasks.DownloadTask;
import com.dradetia.hot97summerjam.tasks.ExtractTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.SeedWebView;

import java.io.File;

/**
 * The photo set of a Feedinator feed (ActivityNavigator 1001): the feed file (the
 * "com.dradetia.fileuri" extra, in the versioned feeds folder) is turned into the photos script by
 * ExtractTask and put into the slideshow page, as SlideshowActivity does for a feed link. A feed
 * not stored yet is downloaded first from the content server, from the same place under "Feeds".
 */
public class FeedinatorSlideShowActivity extends BaseFragmentActivity implements DataCallback {

	private FrameLayout webContainer;
	/**
	 * Null once onDestroy has run; accept and reject test it, so a task finishing after the screen
	 * has closed touches nothing.
	 */
	private SeedWebView webView;
	private ProgressDialog progressDialog;
	private File feedFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras with the title and the file path; without them extras is
		// null and the getString calls below throw.
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow);
		setRootView(findViewById(R.id.slideshow_layout_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(extras.getString("com.dradetia.title"));

		feedFile = new File(extras.getString("com.dradetia.fileuri"));

		webContainer = (FrameLayout) findViewById(R.id.slideshow_browser);
		webView = new SeedWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setBackgroundColor(ColorUtils.parseHexColor("00000000"));
		webContainer.addView(webView);
		webContainer.setVisibility(View.VISIBLE);

		// Cancelable: backing out of the dialog finishes the activity rather than leaving an empty
		// page.
		progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		if (feedFile.exists()) {
			new ExtractTask(this).execute(feedFile, 1L);
		} else {
			// The feed's folder below "feeds", e.g. ".../97/feeds/Feedinator/1/3/feed.json" gives
			// "/Feedinator/1/3/", which DownloadTask stores the file under again.
			String path = feedFile.getPath();
			// The path must contain "feeds" ahead of its last slash; adding 5 steps over that
			// word, so the folder starts at the slash after it and ends with the last slash.
			String folder = path.substring(path.lastIndexOf("feeds") + 5, path.lastIndexOf("/") + 1);
			// The server path is CloudDirectory, then "Feeds", then the folder and the file name,
			// e.g. ".../Feeds/Feedinator/1/3/feed.json"; reject takes an entry of length 2 as this
			// download having finished.
			new DownloadTask(this).execute(getPrefs().getString("CloudDirectory", "") + "Feeds" + folder + feedFile.getName(),
					2L, "", getPrefs().getInt("ClientEventID", 0));
		}
	}

	@Override
	public <T> void accept(T status) {
		if (webView == null) {
			return;
		}
		// Any status only ends the wait and shows no slideshow; only the no-connection case tells
		// the user why.
		if (status == DownloadTask.DownloadStatus.NoDataConnection) {
			AppUtils.showNoNetworkDialog(this);
		}
		dismissProgress();
	}

	@Override
	public <T> void reject(T result) {
		if (webView == null) {
			return;
		}
		DataCallback.FileEntry entry = (DataCallback.FileEntry) result;
		// Length 2 means the file has just been downloaded, so it is extracted in a second pass;
		// any other entry carries the photos script in its title.
		if (entry.length == 2L) {
			new ExtractTask(this).execute(feedFile, 1L);
		} else {
			showSlideshow(entry.title);
		}
	}

	/** Puts the photos script into the slideshow page and shows it. */
	protected void showSlideshow(String photosScript) {
		File slideshowDir = FileUtils.getDir(this, "slideshow", true, false);
		try {
			if (!StringUtils.isNullOrEmpty(photosScript)) {
				// The template is read from the slideshow folder on each call; a failure here or
				// while loading is only printed, and the dialog is still dismissed below.
				StringBuilder htmlText = new StringBuilder(FileUtils.readFileText(new File(slideshowDir, "slideshow.html").getPath(), this));
				int index = htmlText.indexOf("%%javascript%%");
				if (index != -1) {
					// 14 is the length of the placeholder; only its first occurrence is replaced,
					// and the script is followed by setting slideshowPosition to 0.
					htmlText.replace(index, index + 14, photosScript + "slideshowPosition = 0;");
				}
				// The base URL is the slideshow folder, so files the page names relatively load
				// from there.
				webView.loadDataWithBaseURL("file:///" + slideshowDir.getPath() + "/", htmlText.toString(), "text/html", "UTF-8", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissProgress();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected SeedWebView getWebView() {
		return webView;
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		if (webContainer != null) {
			// The view is detached from its container before it is destroyed.
			webContainer.removeAllViews();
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
