/*
 * Shows event information rows with a name line and an optional second line. newView inflates the
 * event info cell and caches both text views in an ArticleViewHolder. bindView shows the
 * Description text, with carriage returns stripped, in the second line, or hides that line when
 * nothing is left. It also stores the row's Url, or an empty string, and its ParentID in the
 * holder, so a click handler can read them from the view's tag.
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
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ArticleViewHolder;

public class EventInfoAdapter extends CursorAdapter {
    
    public EventInfoAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ArticleViewHolder vh = (ArticleViewHolder) view.getTag();
        vh.titleView.setText(cursor.getString(cursor.getColumnIndex("Name")));
        // Removing "\r" first means a description made only of carriage returns counts as empty,
        // so "\r" hides the second line.
        if(!StringUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Description")).replace("\r", ""))){
        	vh.dateView.setText(cursor.getString(cursor.getColumnIndex("Description")).replace("\r", ""));
        	vh.dateView.setVisibility(View.VISIBLE);
        } else {
        	vh.dateView.setVisibility(View.GONE);
        }
        String url = cursor.getString(cursor.getColumnIndex("Url"));
    	// The holder gets "" rather than a null url, so readers of vh.url can call string methods
    	// on it.
    	if(StringUtils.isEmpty(url)) {
    		vh.url = "";
    	} else {
    		vh.url = url; 
    	}
    	
    	// The timestamp field is reused to carry the row's ParentID.
    	vh.timestamp = cursor.getLong(cursor.getColumnIndex("ParentID"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View view = inflater.inflate(R.layout.event_info_cell, null);
	
		ArticleViewHolder holder = new ArticleViewHolder();
		holder.titleView = (TextView)view.findViewById(R.id.list_item_row1);
		holder.dateView = (TextView)view.findViewById(R.id.list_item_row2);
		view.setTag(holder);

        return view;
    }
}
