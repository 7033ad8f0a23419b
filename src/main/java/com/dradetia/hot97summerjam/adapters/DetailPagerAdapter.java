/*
 * Pages through detail screens, one DataDetailFragment per cursor row keyed by the row's _id. Each
 * page gets the item type and page mode, and the adapter registers itself as the page's vote
 * listener. When user data changes, the current page reloads. If the change includes a "Vote" key,
 * every other page that has been created reloads too, so their vote state stays in step. The
 * fragments list and the current fragment come from the base pager adapter.
 */
package com.dradetia.hot97summerjam.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.controllers.UserDataView;
import com.dradetia.hot97summerjam.fragments.DataDetailFragment;

public class DetailPagerAdapter extends FragmentCursorPagerAdapter implements UserDataView.UserDataListener {
    private DataType itemType;
    private int pageMode;

    public DetailPagerAdapter(FragmentManager fm, Cursor cursor, DataType itemType, int pageMode) {
        super(fm, cursor);
        this.itemType = itemType;
        this.pageMode = pageMode;
    }

    @Override
    public Fragment createFragment(Cursor cursor) {
		DataDetailFragment detailFragment = DataDetailFragment.newInstance(cursor
                .getLong(cursor.getColumnIndex("_id")));
		detailFragment.setVoteListener(this);
		detailFragment.configure(itemType, pageMode);
		return detailFragment;
    }

    /**
     * Returns null when no fragment has been stored for that position yet, either because the list
     * is shorter or because the slot is empty.
     */
    public Fragment getFragment(int position) {
        if(fragments.size()>position) {
            Fragment frag = fragments.get(position);
            if(frag!=null) return frag;
        }
        return null;
    }
    
    @Override
    public int getCount() {
    	return super.getCount();
    }


	@Override
	public void onUserDataChange2(ContentValues modifiedValues) {
		try {
			((DataDetailFragment)getCurrentFragment()).reloadData();
			if(modifiedValues.containsKey("Vote")) {
				for(int i=0; i<fragments.size(); i++) {
					Fragment frag = fragments.get(i);
					// The current page is skipped here because it was already reloaded above.
					if(frag!=null && frag!=getCurrentFragment()) ((DataDetailFragment)frag).reloadData();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    
}
