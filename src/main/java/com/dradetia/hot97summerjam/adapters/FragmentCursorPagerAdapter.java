/*
 * Shows one Fragment per Cursor row in a ViewPager; subclasses supply createFragment, which is
 * called with the cursor moved to the row. Live fragments are kept in fragments, and the saved
 * state of destroyed ones in savedStates; both lists are indexed by page position and padded with
 * nulls. instantiateItem and destroyItem queue adds and removes on one shared FragmentTransaction,
 * which finishUpdate commits, so they rely on the pager calling finishUpdate after each batch.
 * swapCursor records a pending position, and the next getItemPosition call uses it to move the
 * fragment at index 0 to that position.
 */
package com.dradetia.hot97summerjam.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class FragmentCursorPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * A null entry means the page at that position has not been destroyed since its state was last
     * cleared.
     */
    protected ArrayList<Fragment.SavedState> savedStates;
    /**
     * A null entry means the page at that position has not been created or has been destroyed.
     */
    protected ArrayList<Fragment> fragments;
    /**
     * The one page whose menu is visible, as chosen by setPrimaryItem.
     */
    private Fragment currentFragment;
    private Cursor cursor;
    /**
     * Set by swapCursor and used once, by the next getItemPosition call.
     */
    private int pendingPosition;
    private boolean scrollToPending;
    /**
     * Null until instantiateItem or destroyItem needs it, and reset to null by finishUpdate.
     */
    private FragmentTransaction transaction = null;

    public FragmentCursorPagerAdapter(FragmentManager fm, Cursor cursor) {
        savedStates = new ArrayList<Fragment.SavedState>();
        fragments = new ArrayList<Fragment>();
        currentFragment = null;
        this.transaction = null;
        this.fragmentManager = fm;
        this.cursor = cursor;
    }

    /**
     * Return the appropriate fragment to use for the position.
     *
     * @param cursor cursor moved to the position
     * @return the fragment
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public Object instantiateItem(View container, int position) {
        Fragment fragment = null;

        // Check to see if the fragment was already created (and saved)
        if (fragments.size() > position) {
            // A cached fragment is returned without touching the transaction or moving the cursor.
            fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        // Start a transaction if one isn't started
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // The cursor is moved first so the subclass reads this page's row; the result of
        // moveToPosition is not checked.
        cursor.moveToPosition(position);
        fragment = createFragment(cursor);

        // Check to see if there is temporary state if the fragment was already
        // destroyed before
        if (savedStates.size() > position) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                // The saved state is applied before the fragment is added, which
                // setInitialSavedState requires.
                fragment.setInitialSavedState(savedState);
            }
        }

        // Pads with nulls so set(position) is valid: with a size of 2 and a position of 4, three
        // nulls are added.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Menus start hidden; setPrimaryItem shows only the current page's menu.
        fragment.setMenuVisibility(false);
        fragments.set(position, fragment);
        // The add is only queued here; it runs when finishUpdate commits the transaction.
        transaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // The state is saved before removal so that instantiateItem can restore it if this page
        // returns; set(position) relies on instantiateItem or restoreState having already padded
        // fragments.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        fragments.set(position, null);

        transaction.remove(fragment);

        // Only a hint that the VM may collect garbage after a page is dropped.
        System.gc();
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes: it hides the old page's menu and shows the new
        // one's, and a null object clears the current page.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentFragment = fragment;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void finishUpdate(View container) {
        if (transaction != null) {
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state; executePendingTransactions then applies it at once, so the fragments' views
            // exist before the pager matches them through isViewFromObject.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to a fragment when it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;

        // Saved states go under "states", and each live fragment goes under "f" plus its index,
        // such as "f3"; the result is null when both lists are empty or all null.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] sss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(sss);
            state.putParcelableArray("states", sss);
        }

        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }

                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }

        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are cleared and rebuilt entirely from the bundle.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }

            Iterator<String> itr = bundle.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                // Keys starting with "f" are parsed as fragment indexes, so "f3" fills index 3;
                // "states" does not start with "f" and is skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        // A fragment that cannot be found is logged and its slot stays null, so
                        // instantiateItem creates it again.
                        Log.w("FragmentStatePagerCursorAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    public int getCount() {
        // The page count follows the cursor; a null cursor means no pages.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Example: after swapCursor(c, 3), the first call puts the old index-0 fragment at index
        // 3, clears index 0 and returns 3 whatever object was asked about; later calls report no
        // change until the next swap.
        if (scrollToPending) {
            scrollToPending = false;

            // Expects fragments to hold at least one entry.
            Fragment fragment = fragments.get(0);
            while (fragments.size() <= pendingPosition) {
                fragments.add(null);
            }
            fragments.set(pendingPosition, fragment);
            if (pendingPosition != 0) {
                fragments.set(0, null);
            }

            return pendingPosition;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    public Cursor swapCursor(Cursor c, int position) {
        // Swapping in the same cursor does nothing and returns null; otherwise the old cursor is
        // returned without being closed, and the new position takes effect at the next
        // getItemPosition call.
        if (c == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        scrollToPending = true;
        pendingPosition = position;
        cursor = c;
        return oldCursor;
    }
}
