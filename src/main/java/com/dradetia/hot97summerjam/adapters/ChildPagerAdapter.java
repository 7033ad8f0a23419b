/*
 * Feeds a fragment pager from a cursor: for each row the base pager adapter asks createFragment
 * for a FeatureFragment. That fragment is built from the row's id, parent id, parent type, name,
 * custom text and image columns, and the page count is whatever the base class reports.
 */
package com.dradetia.hot97summerjam.adapters;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dradetia.hot97summerjam.fragments.FeatureFragment;

public class ChildPagerAdapter extends FragmentCursorPagerAdapter {
    
    public ChildPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm, cursor);
    }

    @Override
    public Fragment createFragment(Cursor cursor) {
    	// Every column is looked up by name, so the cursor must include _id, ParentID, ParentType,
    	// Name, Custom and Image.
    	Fragment result = FeatureFragment.newInstance(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("ParentID")),
                cursor.getInt(cursor.getColumnIndex("ParentType")),
                cursor.getString(cursor.getColumnIndex("Name")),
                cursor.getString(cursor.getColumnIndex("Custom")),
                cursor.getString(cursor.getColumnIndex("Image")));
    	return result;
    }

    
    @Override
    public int getCount() {
    	return super.getCount();
    }
    
}
