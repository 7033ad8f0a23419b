/*
 * Shows one scavenger item and completes it by scan. onCreate styles the labels and the scan
 * button from the skin and settings, then showItem fills them from the item's row. scanCode starts
 * the scanner, and onActivityResult passes the scanned text to completeItem. completeItem rereads
 * the row and compares codes, then inserts the completion and saves score and register status in
 * one commit. It refreshes the labels and ends with a message dialog.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.ButtonStateDrawable;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * One scavenger hunt item, opened from the hunt list with its row id. The scan button reads the
 * item's code with ScanCodeActivity; a code that matches records the completion (ScavCompletes)
 * and adds the item's points to "ScavengerScore". Reaching the threshold, or the hunt total when
 * no threshold is set, moves "ScavengerRegisterStatus" on to 3, which allows submitting.
 */
public class ScavengerItemActivity extends BaseFragmentActivity
{
	/**
	 * Request code sent with the scan and checked again when its result comes back.
	 */
	private static final int SCAN_REQUEST = 1;

	/**
	 * Row id from the launching intent; Bundle.getLong gives 0 when the extra is missing. Every
	 * query and insert here uses it.
	 */
	private long itemId;
	private TextView nameLabel;
	private TextView descriptionLabel;
	private TextView pointsLabel;
	private TextView completedLabel;

	@Override
	public void onCreate(Bundle savedState)
	{
		setFlurryEventName("Scavenger Item");
		super.onCreate(savedState);

		setContentView(R.layout.scavenger_item);
		Resources res = getResources();

		View rootView = findViewById(R.id.scavenger_item_layout_root);
		rootView.setBackgroundDrawable( new BitmapDrawable(res, String.format(getSkinPathPattern(),"back_detail.png")) );
		setRootView(rootView);

		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(),"back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("com.dradetia.pagetitle"));
		AppUtils.setTitleTextColor(this, ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00")));

		itemId = getIntent().getExtras().getLong("com.dradetia.id");

		int textColor = ColorUtils.parseHexColor(getPrefs().getString("TextColor", "FF40FF00"));
		nameLabel = (TextView) findViewById(R.id.scavenger_item_name);
		nameLabel.setTextColor(textColor);
		descriptionLabel = (TextView) findViewById(R.id.scavenger_item_description);
		descriptionLabel.setTextColor(textColor);
		pointsLabel = (TextView) findViewById(R.id.scavenger_item_points);
		pointsLabel.setTextColor(textColor);
		completedLabel = (TextView) findViewById(R.id.scavenger_item_completed);
		completedLabel.setTextColor(textColor);

		// Handed to ButtonStateDrawable as the skin folder path with one %1$s slot left for a file
		// name.
		StringBuilder skinPattern = new StringBuilder(FileUtils.getDir(this, "skins", false, true).getPath());
		skinPattern.append("/").append(getSkinName()).append("/%1$s");
		Button scanBtn = (Button) findViewById(R.id.scavenger_item_scan);
		scanBtn.setBackgroundDrawable(new ButtonStateDrawable(this, skinPattern.toString()));
		scanBtn.setTextColor(ColorUtils.parseHexColor(getPrefs().getString("ButtonTextColor", "FF40FF00")));

		showItem();
	}

	/**
	 * Returns the item's row, and callers must close the cursor; the id appears both in the URI
	 * and in the selection.
	 */
	private Cursor queryItem()
	{
		Resources res = getResources();
		Uri itemUri = Uri.parse(String.format(res.getString(R.string.scavenger_item_uri), getPackageName(), itemId));
		return getContentResolver().query(itemUri, res.getStringArray(R.array.scavenger_item_projection),
				"ScavengerItems._id = ?", new String[] { Long.toString(itemId) }, null);
	}

	private void showItem()
	{
		Cursor cursor = queryItem();
		// A non-null ParentID marks the item completed; if the row is missing, the labels keep
		// what they had.
		if (cursor.moveToFirst()) {
			nameLabel.setText(cursor.getString(cursor.getColumnIndex("Name")));
			descriptionLabel.setText(cursor.getString(cursor.getColumnIndex("Description")));
			pointsLabel.setText(cursor.getInt(cursor.getColumnIndex("PointValue")) + " points");
			completedLabel.setVisibility(cursor.isNull(cursor.getColumnIndex("ParentID")) ? View.GONE : View.VISIBLE);
		}
		cursor.close();
	}

	/**
	 * The scanner is named by class through the activity pattern; its answer arrives in
	 * onActivityResult under SCAN_REQUEST.
	 */
	public void scanCode(View view)
	{
		final Intent scanIntent = new Intent();
		scanIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(), "ScanCodeActivity"));
		startActivityForResult(scanIntent, SCAN_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, another request or a result without data is ignored, so no dialog
		// appears.
		if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
			completeItem(data.getStringExtra("SCAN_RESULT"));
		}
	}

	/** Records the item as found when the scanned code is its code, and adds its points. */
	private void completeItem(String code)
	{
		Cursor cursor = queryItem();
		// A missing row ends here without any message.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		String itemCode = cursor.getString(cursor.getColumnIndex("Code"));
		int points = cursor.getInt(cursor.getColumnIndex("PointValue"));
		boolean completed = !cursor.isNull(cursor.getColumnIndex("ParentID"));
		cursor.close();

		int message;
		// A wrong or null code is reported even when the item is already found, since the code is
		// checked first.
		if (code == null || !code.equals(itemCode)) {
			message = R.string.scav_code_no_match;
		}
		else if (completed) {
			message = R.string.scav_item_already_found;
		}
		else {
			ContentValues values = new ContentValues();
			// The completion row carries the item id as ParentID; showItem below rereads ParentID
			// to show the completed label.
			values.put("ParentID", itemId);
			getContentResolver().insert(Uri.parse(String.format(getResources().getString(R.string.scavenger_item_uri),
					getPackageName(), itemId)), values);

			// E.g. a stored score of 40 and an item worth 10 give 50.
			int score = getPrefs().getInt("ScavengerScore", 0) + points;
			// A threshold of 0 means none is set: the whole hunt total has to be found.
			int threshold = Integer.parseInt(getPrefs().getString("ScavengerThreshold", "0"));
			if (threshold == 0) {
				threshold = AppUtils.getScavengerTotal();
			}
			SettingsStore.SettingsEditor editor = getPrefs().newEditor();
			editor.putInt("ScavengerScore", score);
			// With a threshold of 50, that score of 50 sets status 3; a status already 3 or higher
			// is left as it is, so it never moves back.
			if (score >= threshold && getPrefs().getInt("ScavengerRegisterStatus", 0) < 3) {
				editor.putInt("ScavengerRegisterStatus", 3);
			}
			// Score and status are written together in this one commit.
			editor.commit();
			message = R.string.scav_item_found;
			showItem();
		}
		// Shown for all three outcomes: no match, already found or found.
		MessageDialog.newInstanceFromOptions((Integer) R.string.scavenger_title, message, R.string.dialog_default_positive, false)
				.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	protected void onDestroy()
	{
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);

		super.onDestroy();
		// Runs after super.onDestroy, asking SQLite to free what memory it can.
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;

		// Items other than home return false without reaching the base class.
		switch( item.getItemId() )
		{
		case android.R.id.home:
			this.finish();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
}
