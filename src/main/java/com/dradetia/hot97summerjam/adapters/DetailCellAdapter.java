/*
 * Lists detail rows as plain title cells. The constructor reads the skin's "DetailCellType"
 * setting (2 when unset) once, and newView turns that value through CellFormat into the layout to
 * inflate, so every row built by one adapter shares that layout. newView also caches the title
 * view, already tinted with the given text color, in an ArticleViewHolder. bindView then sets the
 * title from Name and copies the row's Url into the holder when the cursor has that column.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.viewholders.ArticleViewHolder;

public class DetailCellAdapter extends CursorAdapter {
	private int cellLayout;
	private SettingsStore settings;
	private int textColor;


	public DetailCellAdapter(Context context, Cursor cursor, int textColor, String skin) {
		super(context, cursor, 0);
		this.settings = SettingsStore.forSkin(context, skin);
		this.textColor = textColor;
		// Read only here, so a later change to the setting reaches only adapters created after it.
		this.cellLayout = settings.getInt("DetailCellType", 2);
    }

    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ArticleViewHolder vh = (ArticleViewHolder) view.getTag();
        vh.titleView.setText(cursor.getString(cursor.getColumnIndex("Name")));
        int columnIndex = (int)cursor.getColumnIndex("Url");
        // getColumnIndex returns -1 when the cursor has no Url column; in that case the holder's
        // url is left as it was, which for a recycled view is the earlier row's value.
        if(columnIndex!=-1) vh.url = cursor.getString(columnIndex);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int layout = CellFormat.getLayoutResId(CellFormat.fromValue(cellLayout));

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(layout, null);
	
		ArticleViewHolder holder = new ArticleViewHolder();
		holder.titleView = (TextView)view.findViewById(R.id.list_item_row1);
		// The color is applied once when the view is built, because every row uses the same color.
		holder.titleView.setTextColor(textColor);

		view.setTag(holder);

        return view;
    }

}
