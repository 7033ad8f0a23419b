/*
 * Pages images with one ImageFragment per cursor row, taking each page's URL from the row's "url"
 * column.
 */
package com.dradetia.hot97summerjam.adapters;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dradetia.hot97summerjam.fragments.ImageFragment;

public class UrlFragmentPagerAdapter extends FragmentCursorPagerAdapter {
    public UrlFragmentPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm, cursor);
    }

    @Override
    public Fragment createFragment(Cursor cursor) {
        // instantiateItem has already moved the cursor to this page's row.
        String url = cursor.getString(cursor.getColumnIndex("url"));
        return ImageFragment.newInstance(url);
    }
}
