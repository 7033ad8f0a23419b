/*
 * Adds the child-app list fragment only on a fresh start, since after a restore the fragment
 * manager brings it back itself. A row chosen in the list comes back through onReviewSaved. A
 * custom value containing "content:" goes to the action dispatcher with the row's name, and any
 * other row is launched by its source type and id.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;

import com.dradetia.hot97summerjam.activities.list.ReviewCallback;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.fragments.ChildAppListFragment;
import com.dradetia.hot97summerjam.util.ActivityNavigator;

/**
 * The child apps listed under one menu item (ChildAppListFragment, the menu item's id in
 * "com.dradetia.id"). A chosen row is handled like a home menu row.
 */
public class ChildAppListActivity extends BaseFragmentActivity implements ReviewCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			final ChildAppListFragment fragment = new ChildAppListFragment();
			// The menu item id is -1 when the extra is missing.
			fragment.setInstanceId(getIntent().getLongExtra("com.dradetia.id", -1));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onReviewSaved(int sourceType, int sourceId, long id, String name, String custom) {
		if (custom != null && custom.contains("content:")) {
			ActionDispatcher.dispatch(this, this, getPrefs(), getSupportFragmentManager(), name, custom);
		} else {
			// The row's own id is passed on; sourceId is not used.
			ActivityNavigator.launch(this, getPrefs(), getSupportFragmentManager(), sourceType, id, name, custom);
		}
	}
}
