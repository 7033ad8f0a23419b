/*
 * Shows a web slideshow inside a WebView that is built in code instead of being inflated from the
 * layout. onCreate reads the link, a flag and the starting position from the launching intent, or
 * the saved position after recreation, then builds the view and opens a cancelable progress
 * dialog. Each onResume starts a SlideshowLoadTask for that link, or shows a no-network dialog.
 * When the task finishes, its result string is spliced into the slideshow.html template from the
 * slideshow directory and loaded, and the dialog is dismissed. Back returns the current position
 * to the caller as the activity result.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.fragments.dialogs.NoNetworkDialog;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.tasks.FeedParseTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.SeedWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SlideshowActivity extends BaseFragmentActivity
{

	private FrameLayout webContainer;
	private SeedWebView webView;
	private File slideshowDir;
	private ProgressDialog progressDialog;
	private String link;
	private boolean useDescription;
	/**
	 * Current slide index. It is written into the page script, saved across recreation and handed
	 * back to the caller on Back.
	 */
	private int slideshowPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setFlurryEventName("Slideshow");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow);

		Bundle extras = getIntent().getExtras();
		link = extras.getString("com.dradetia.link");
		useDescription = extras.getBoolean("com.dradetia.use_desc", false);
		slideshowPosition = extras.getInt("com.dradetia.slideshow_position", 0);
		if (savedInstanceState != null)
		{
			// Saved state wins over the intent extra, so a recreated activity keeps the position
			// stored by onSaveInstanceState rather than the one it was first launched with.
			slideshowPosition = savedInstanceState.getInt("currentPosition", slideshowPosition);
		}
		View v = findViewById(R.id.slideshow_layout_root);

		setRootView(v);

		slideshowDir = FileUtils.getDir(this, "slideshow", true, false);

		webContainer = (FrameLayout) findViewById(R.id.slideshow_browser);
		webView = new SeedWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setInitialScale(0);
		webView.setBackgroundColor(ColorUtils.parseHexColor("00000000"));
		// Page scripts can reach the SlideshowBridge instance under the global name
		// androidSlideshow.
		webView.addJavascriptInterface(new SlideshowBridge(), "androidSlideshow");
		webContainer.addView(webView);
		webContainer.setVisibility(View.VISIBLE);

		progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
		// Cancelling the loading dialog goes through cancelListener, which finishes the activity,
		// so backing out while loading leaves the screen.
		progressDialog.setOnCancelListener(cancelListener);
	}

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{

		@Override
		public void onCancel(DialogInterface dialog)
		{
			finish();
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		if (AppUtils.isNetworkAvailable(this))
		{
			// A single Feed wraps the link so it can be handed to the feed-parsing task, which
			// takes an array.
			Feed[] feeds = { new Feed(-1L, "name", link, -1) };
			// This runs on every resume, so returning to the activity starts a fresh load of the
			// slideshow.
			createLoadTask().execute(feeds);
		}
		else if (getSupportFragmentManager().findFragmentByTag("dialog") == null)
		{
			// The tag lookup keeps repeated resumes without a network from stacking a second
			// dialog.
			NoNetworkDialog dialog = NoNetworkDialog.newInstance();
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onDestroy()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			// Dismissing a showing dialog before the activity is destroyed avoids leaking its
			// window.
			progressDialog.dismiss();
		}
		if (webContainer != null)
		{
			// The WebView is detached from its container before destroy() is called on it.
			webContainer.removeAllViews();
		}
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}

		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		if (webView != null)
		{
			webView.clearCache(false);
			webView.freeMemory();
		}
	}

	protected class SlideshowLoadTask extends FeedParseTask
	{

		@Override
		protected void onPostExecute(String result)
		{
			renderSlideshow(result);
		}

		/**
		 * Reads the template line by line, rejoins the lines with '\n', swaps the placeholder for
		 * the script text and loads the result. An empty or null result skips loading but still
		 * dismisses the dialog.
		 */
		protected void renderSlideshow(String slideshowUrls)
		{
			try
			{
				if (!StringUtils.isNullOrEmpty(slideshowUrls))
				{
					StringBuilder filePath = new StringBuilder(getSlideshowDir().getPath()).append("/slideshow.html");
					try
					{
						// Load template html file
						FileReader fileReader = new FileReader(filePath.toString());
						BufferedReader buffer = new BufferedReader(fileReader);
						StringBuilder htmlText = new StringBuilder();
						String line;
						while ((line = buffer.readLine()) != null)
						{
							htmlText.append(line);
							htmlText.append('\n');
						}

						// Example: with slideshowUrls "S" and position 3, the placeholder becomes
						// "Sslideshow" + "Position = 3;". The 14 is the length of
						// "%%javascript%%". If the template has no placeholder, it loads
						// unchanged.
						int index = htmlText.indexOf("%%javascript%%");
						String imgEventHandler = String.format("slideshowPosition = %1$s;", slideshowPosition);
						if (index != -1)
						{
							htmlText.replace(index, index + 14, slideshowUrls + imgEventHandler);
						}

						// A base URL of the slideshow directory lets relative paths in the
						// template resolve to files stored beside it.
						getWebView().loadDataWithBaseURL("file:///" + getSlideshowDir().getPath() + "/", htmlText.toString(), "text/html", "UTF-8", null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// This sits outside the inner try, so the spinner closes whether the page loaded,
				// the template read failed or the result was empty.
				if (getProgressDialog() != null && getProgressDialog().isShowing())
				{
					getProgressDialog().dismiss();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	final class SlideshowBridge
	{
	}

	protected FeedParseTask createLoadTask()
	{
		return new SlideshowLoadTask();
	}

	protected ProgressDialog getProgressDialog()
	{
		return progressDialog;
	}

	protected File getSlideshowDir()
	{
		return slideshowDir;
	}

	protected SeedWebView getWebView()
	{
		return webView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("currentPosition", slideshowPosition);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent returnIntent = new Intent();
			// Back returns the position under the same key the activity reads its start position
			// from, so a caller can reopen the slideshow at the same slide.
			returnIntent.putExtra("com.dradetia.slideshow_position", slideshowPosition);
			setResult(Activity.RESULT_OK, returnIntent);

			// Navigate to the previous context.
			finish();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		switch (item.getItemId())
		{
			// Up from the action bar finishes without setting a result, unlike Back.
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}

}
