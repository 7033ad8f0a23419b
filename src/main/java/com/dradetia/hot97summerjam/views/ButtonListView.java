/*
 * Builds one equal-width button per adapter item (width 0, weight 1) and keeps exactly one child
 * selected. A click selects the tapped position, then calls the listener with a null parent and
 * the adapter's item id. Selection and text colour are re-applied to every child whenever either
 * of them, or the adapter, changes.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Horizontal row of the adapter's views (the filter tab bar's buttons); tapping one selects it
 * and reports it to the item-selected listener.
 */
public class ButtonListView extends LinearLayout {
	private ListAdapter adapter;
	private AdapterView.OnItemSelectedListener listener;
	private int selection = 0;
	/**
	 * Null until set, so the children keep the adapter's own text colour.
	 */
	private Integer textColor;

	public ButtonListView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// Replaces earlier buttons; the selection index is kept, not reset, so it now refers to
		// the new adapter's positions.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied into a final local so that each click listener reports its own position.
			final int position = i;
			View child = adapter.getView(i, null, this);
			child.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					setSelection(position);
					if (listener != null) {
						listener.onItemSelected(null, view, position, ButtonListView.this.adapter.getItemId(position));
					}
				}
			});
			addView(child, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		applyState();
	}

	public void setSelection(int position) {
		selection = position;
		applyState();
	}

	public void setTextColor(int color) {
		textColor = color;
		applyState();
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	private void applyState() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setSelected(i == selection);
			if (textColor != null && child instanceof TextView) {
				((TextView) child).setTextColor(textColor);
			}
		}
	}
}
