/*
 * Builds a cursor of the image files in a named storage folder and feeds it to a pager adapter,
 * one page per file. The cursor is built once in onCreate, so files added later do not appear
 * until the screen is opened again.
 */
package com.dradetia.hot97summerjam.activities;

import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.UrlFragmentPagerAdapter;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Pages through the images of a folder of the app's storage (ActivityNavigator 125, the
 * "com.dradetia.folder_name" extra), the folder the content server's assets of that target are
 * downloaded into, one ImageFragment a page.
 */
public class ImageViewerActivity extends BaseFragmentActivity {

	private ViewPager pager;
	private UrlFragmentPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		setRootView(findViewById(R.id.layout_root));
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new UrlFragmentPagerAdapter(getSupportFragmentManager(), loadImages(extras.getString("com.dradetia.folder_name")));
		pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(adapter);
	}

	/** The folder's images in name order, as rows of _id and url. */
	protected MatrixCursor loadImages(String folderName) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "url" });
		// listFiles gives null when the folder is missing or unreadable; the pager then has no
		// pages.
		File[] files = FileUtils.getDir(this, folderName, true, false).listFiles();
		if (files != null) {
			// Files sort by comparing path names as text, so "img10.jpg" comes before "img2.jpg".
			Arrays.sort(files);
			for (File file : files) {
				// Subfolders and hidden files are left out.
				if (file.isFile() && !file.isHidden()) {
					// The id is the row count before adding, so ids run 0, 1, 2 in page order.
					cursor.addRow(new Object[] { cursor.getCount(), Uri.fromFile(file).toString() });
				}
			}
		}
		return cursor;
	}

	@Override
	protected void onDestroy() {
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
