package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * The tab bar of ListFilterView: a row of the adapter's buttons sharing the width, one of them
 * selected. A tap selects its button and reports the position and id to the listener.
 */
public class ButtonListView extends LinearLayout {
	private ListAdapter adapter;
	private AdapterView.OnItemSelectedListener listener;
	private int selection;
	private int textColor;
	private boolean hasTextColor;

	public ButtonListView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setTextColor(int color) {
		textColor = color;
		hasTextColor = true;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof TextView) {
				((TextView) getChildAt(i)).setTextColor(color);
			}
		}
	}

	public void setSelection(int position) {
		selection = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View button = adapter.getView(i, null, this);
			if (hasTextColor && button instanceof TextView) {
				((TextView) button).setTextColor(textColor);
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelection(position);
					if (listener != null) {
						listener.onItemSelected(null, v, position, ButtonListView.this.adapter.getItemId(position));
					}
				}
			});
			addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		setSelection(selection);
	}
}
