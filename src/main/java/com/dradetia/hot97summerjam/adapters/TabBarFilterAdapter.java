/*
 * Turns each cursor row into a plain Button labeled from the Name column and styled as a tab-bar
 * filter with a TabFilterDrawable built from the skin path. newView creates a bare button, and
 * bindView applies text, background and text appearance on every bind, so a recycled button is
 * fully restyled each time.
 */
package com.dradetia.hot97summerjam.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.TabFilterDrawable;

public class TabBarFilterAdapter extends CursorAdapter {
    private final String skinPath;

    public TabBarFilterAdapter(Context activity, Cursor cursor, String skinPath) {
        super(activity, cursor, 0);
        this.skinPath = skinPath;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Button button = new Button(context);
        return button;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Button button = (Button) view;
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        button.setText(name);
        button.setBackgroundDrawable(new TabFilterDrawable(context, skinPath));
        button.setTextAppearance(context, R.style.tab_bar_filter_text);
    }
}
