/*
 * Shows each Cursor row as the name of the EventInstance built from it, using a simple text
 * layout. bindView stores the model as the view's tag so that code handling a tap can read it.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.models.EventInstance;

public class ModelCursorAdapter extends CursorAdapter {
    public ModelCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventInstance model = EventInstance.fromCursor(cursor);

        view.setTag(model);
        // The colors are set again on every bind so recycled views look the same; the cast
        // requires the layout's root to be a TextView.
        view.setBackgroundColor(Color.GRAY);
        ((TextView) view).setTextColor(Color.BLACK);
        ((TextView) view.findViewById(android.R.id.text1)).setText(model.getName());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // The context must be an Activity, or this cast throws.
        return inflater.inflate(R.layout.simple_list_item_custom, null);
    }
}
