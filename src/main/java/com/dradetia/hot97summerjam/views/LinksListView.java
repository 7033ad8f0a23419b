/*
 * Lists the links of a parent record as clickable cells, with thin lines between them, on top of
 * DataListView. createCursorLoader builds the content URI from the package name, parent id and
 * parent data type. onCursorLoaded turns each row into a LinkCell and then notifies the cell
 * listeners. onClick opens the URL of the clicked cell.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class LinksListView extends DataListView {

	public LinksListView(Context context, SettingsStore settings, String skinPath, long parentId, DataType dataType, int parentDataTypeIndex, String pDataType) {
		super(context, settings, skinPath, parentId, dataType, parentDataTypeIndex, pDataType);
	}	
	
	@Override
	public String getEmptyListText() {
		// The text comes from settings, and the built-in sentence is used when the key is absent.
		return getSettings().getString("NoRecordsDetailLinksList", "There are no links associated with this record.");
	}
	
	@Override
	public void onClick(View view) {
		LinkCell linkCell;
		
		// A clicked view that is not a LinkCell is ignored after its stack trace is printed.
		try {
			linkCell = (LinkCell)view;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}	
		
		String url = linkCell.getDataUrl();	
		
		AppUtils.openUrl(getContext(), url);
	}

	@Override
	protected Loader<Cursor> createCursorLoader(int id, Bundle args) {
		Resources r = getResources();		
		String packageName = getContext().getPackageName();
		// links_uri is a format pattern that takes the package name, the parent id and the parent
		// data type in that order. No selection is passed, so the URI alone picks the rows.
		String uriString = String.format(r.getString(R.string.links_uri), packageName, getParentId(), getParentDataType());
		String[] projection = r.getStringArray(R.array.links_projection);
		String sortOrder = r.getString(R.string.links_sort);
		return new CursorLoader(getContext(), Uri.parse(uriString), projection, null, null, sortOrder);
	}

	@Override
	protected void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		// The rows of an earlier delivery are removed first. The cell count is set before the
		// empty check, so an empty cursor reports zero cells.
		removeAllViews();
		setNumCells(cursor.getCount());

		if (!cursor.moveToFirst()){
			showEmptyView();
		} else {
			// Separators are 1 dp tall and take their color from the DetailTextColor setting, with
			// #FF474747 as the default.
			int lineThickness = AppUtils.dpToPx(1, getContext());
	    	int lineColor = ColorUtils.parseHexColor(getSettings().getString("DetailTextColor", "#FF474747"));
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, lineThickness); 			
			// A template cell; each row's cell is built from it.
			LinkCell controlCell = new LinkCell(getContext(), getSettings(), getSkinPath());
			
			do {		
				LinkCell cell = new LinkCell(controlCell);
				cell.bindCursor(cursor);
				cell.setOnClickListener(this);
				addView(cell);
								
				// A line follows every row but the last, so three rows give three cells and two
				// lines.
				if(cursor.getPosition() < (cursor.getCount() - 1)) {
					View line = new View(getContext());
					line.setLayoutParams(lineParams);
					line.setBackgroundColor(lineColor);
					addView(line);				
				}			
			} while (cursor.moveToNext());
		}
		
		invalidate();
		
		// Listeners are told only after all cells and lines have been added.
		notifyCellListeners();
	}
}
