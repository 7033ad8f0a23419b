/*
 * Hands a message and an optional link to the system share chooser, then closes itself. With no
 * link, the chooser opens at once from onCreate. With a link, a progress dialog shows while
 * ShareIntentTask runs on the prepared send intent, and the intent that task returns is what
 * reaches the chooser.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.tasks.ShortenUrlTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.StringUtils;

public class SocialShareActivity extends BaseFragmentActivity
{
	private String message;
	private ProgressDialog progressDialog;
	private String link;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setFlurryEventName("Social");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_share);

		Bundle extras = getIntent().getExtras();
		// Extras may be absent, which leaves message and link null. The null-or-empty check below
		// then takes the direct-share branch.
		if (extras != null)
		{
			message = extras.getString("com.dradetia.message");
			link = extras.getString("com.dradetia.link");
		}

		Resources res = getResources();

		// If you change the skin at runtime, it won't matter to this view; it'll still have the skin
		// it had at creation time.
		View layoutRoot = findViewById(R.id.social_layout_root);
		layoutRoot.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_detail.png")));

		setRootView(layoutRoot);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType("text/plain");

		if (StringUtils.isNullOrEmpty(link))
		{
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(Intent.createChooser(intent, "Share via"));
			// The activity exists only to launch the chooser, so it finishes right after starting
			// it.
			finish();
		}
		else
		{
			progressDialog = ProgressDialog.show(this, "", "Preparing message...", true, true);
			// Example: message "Tonight" and link L give the text "Tonight - L". An empty message
			// gives just L.
			StringBuilder text = new StringBuilder();
			if (!StringUtils.isNullOrEmpty(message))
			{
				text.append(message).append(" - ");
			}
			text.append(link);
			intent.putExtra(Intent.EXTRA_TEXT, text.toString());

			ShareIntentTask task = new ShareIntentTask();
			task.execute(intent);
		}
	}

	@Override
	protected void onDestroy()
	{
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	private class ShareIntentTask extends ShortenUrlTask
	{

		@Override
		protected void onPostExecute(Object result)
		{
			// The task's result is cast to Intent, so ShortenUrlTask must produce one on this
			// path.
			launchChooser((Intent) result);
		}

		protected void launchChooser(Intent intent)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				// The dialog is dismissed before the chooser starts and the activity finishes.
				progressDialog.dismiss();
			}
			startActivity(Intent.createChooser(intent, "Share via"));
			finish();
		}
	}
}
