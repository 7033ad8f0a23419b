package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A row of equally wide buttons, one per adapter item (the tab bar of ListFilterView). A tap
 * selects the button and reports it to the OnItemSelectedListener.
 */
public class ButtonListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int selectedPosition = 0;
	private Integer textColor;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildButtons();
		}

		@Override
		public void onInvalidated() {
			buildButtons();
		}
	};

	public ButtonListView(Context context) {
		super(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		buildButtons();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(selectedPosition);
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	/** The text colour of the buttons. */
	public void setTextColor(int color) {
		textColor = color;
		for (int i = 0; i < getChildCount(); i++) {
			applyTextColor(getChildAt(i));
		}
	}

	private void applyTextColor(View button) {
		if (textColor != null && button instanceof TextView) {
			((TextView) button).setTextColor(textColor);
		}
	}

	private void buildButtons() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final int position = i;
				View button = adapter.getView(i, null, this);
				applyTextColor(button);
				button.setSelected(i == selectedPosition);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						setSelection(position);
						if (getOnItemSelectedListener() != null) {
							getOnItemSelectedListener().onItemSelected(ButtonListView.this, view, position,
									adapter.getItemId(position));
						}
					}
				});
				addViewInLayout(button, -1, generateDefaultLayoutParams(), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		int height = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, child.getMeasuredHeight());
		}

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childLeft = i * (right - left) / count;
			child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), bottom - top);
		}
	}
}
