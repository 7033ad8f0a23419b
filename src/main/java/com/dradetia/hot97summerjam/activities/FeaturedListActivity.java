/*
 * Shows the featured list on a fresh start and handles its row taps in featureSelected, which each
 * row calls with itself. The routing mirrors the child-app list: holder.imageUrl is passed where a
 * title goes, and holder.name where the custom value goes.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;
import android.view.View;

import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.fragments.FeaturedListFragment;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.viewholders.EventViewHolder;

/**
 * The featured items of the selected instance in a list (FeaturedListFragment). A tapped row is
 * routed like a featured page: a "content:" value goes to the dispatcher, any other by its type.
 */
public class FeaturedListActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("com.dradetia.pagetitle"));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FeaturedListFragment()).commit();
		}
	}

	/** The rows' onClick: FeaturedCursorAdapter keeps the row's type, id, title and custom value in its tag. */
	public void featureSelected(View view) {
		// The view must carry an EventViewHolder tag; any other tag fails the cast.
		final EventViewHolder holder = (EventViewHolder)view.getTag();
		// A null custom value is routed by type, never to the dispatcher.
		if (holder.name != null && holder.name.contains("content:")) {
			ActionDispatcher.dispatch(this, this, getPrefs(), getSupportFragmentManager(), holder.imageUrl, holder.name);
		} else {
			ActivityNavigator.launch(this, getPrefs(), getSupportFragmentManager(), holder.type, holder.id, holder.imageUrl, holder.name);
		}
	}
}
