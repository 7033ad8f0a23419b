/*
 * Adds the event info fragment only on a fresh start, for the parent id read from the intent;
 * after a restore the fragment manager brings it back.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;

import com.dradetia.hot97summerjam.fragments.EventInfoFragment;

/**
 * One level of the event info (EventInfoFragment): the rows under the parent row whose id is in
 * "com.dradetia.id", or the top level without one. The id comes as a number from a row or the
 * dispatcher, and as text from the navigator's menu items.
 */
public class EventInfoActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("com.dradetia.pagetitle"));
		if (savedInstanceState == null) {
			Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("com.dradetia.id");
			long parentId = 0;
			// A Number is used as it is, and text is trimmed and parsed, so " 42 " gives 42. A
			// missing id or blank text leaves 0, the top level, and other text throws
			// NumberFormatException.
			if (id instanceof Number) {
				parentId = ((Number) id).longValue();
			} else if (id != null && id.toString().trim().length() > 0) {
				parentId = Long.parseLong(id.toString().trim());
			}
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, EventInfoFragment.newInstance(parentId)).commit();
		}
	}
}
