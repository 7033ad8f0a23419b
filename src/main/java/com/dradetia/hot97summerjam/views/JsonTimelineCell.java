/*
 * Displays one feed timeline entry taken from a Jackson JSON object rather than a database row.
 * bindJson copies the title, content, image, relative date and optional dispatch URI into the
 * inherited cell views. The date view is looked up only by initDateView, so that must run before
 * bindJson for the date to appear.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.DateFormatter;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class JsonTimelineCell extends ListCellView
{		
	protected TextView dateView; 

	protected boolean dateLoaded = false;
	protected boolean textLoaded = false;
	protected boolean imageLoaded = false;
	protected boolean linkLoaded = false;
	protected boolean dirty = false;
	
	public JsonTimelineCell(Context context, SettingsStore settings, String skinPath) {
		super(context, settings, skinPath, DataType.Feeds, 0);
	}
	
	@Override
	protected void bindViews()
	{
		super.bindViews();
	}
	
	/**
	 * Cursor binding is refused: it only prints a stack trace and binds nothing.
	 */
	@Override
	public void bindCursor(Cursor c) {
		(new Exception("Timeline cells are populated by json object, not a cursor.")).printStackTrace();
	}
	
	public void bindJson(JsonNode json) {
		
		if (json != null)
		{
			if (json.isObject())
			{
				// If Title, Content, ProfileImageURL or CreationDate is absent, get returns null
				// and the resulting exception ends binding at that field, while fields already set
				// keep their new values.
				try {
					setRow1Info(json.get("Title").getValueAsText());
					setRow2Info(json.get("Content").getValueAsText());
					// Uses the first ImageList entry, and falls back to ProfileImageURL when the
					// list is absent or empty.
					if (json.has("ImageList") && json.get("ImageList").size() > 0)
					{
						setImage(json.get("ImageList").get(0).getValueAsText());
					} else
					{
						setImage(json.get("ProfileImageURL").getValueAsText());
					}
					// CreationDate is in seconds
					setDateInfo(DateFormatter.formatRelative(new Date(json.get("CreationDate").getValueAsLong() * 1000L)));
					if (json.has("URI"))
					{
						setDispatchUri(json.get("URI").getValueAsText());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	@Override
	protected CellFormat getCellLayoutType() {
		
		return CellFormat.Feedinator;
	}
	
	public void initDateView()
	{
		// The view is looked up and coloured only once, and later calls keep it.
		if (dateView == null)
		{
			dateView = (TextView)contentView.findViewById(R.id.list_item_date);
			dateView.setTextColor(ColorUtils.parseHexColor(getSettings().getString("CellTextColor", "FF40FF00")));
		}
	}
	
	public void setDateVisibility(int v)
	{
		if (dateView != null)
			dateView.setVisibility(v);
	}

	/**
	 * Does nothing until initDateView has found the view.
	 */
	public void setDateInfo(String txt) {
		if (dateView != null)
			dateView.setText(txt);
	}
}
