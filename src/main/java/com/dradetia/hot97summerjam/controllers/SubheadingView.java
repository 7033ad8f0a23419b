/*
 * Shows a vertical block of detail text lines with optional rating and vote labels below them,
 * each label carrying a skin icon. Text colors start from the DetailTextColor setting. Easy-reader
 * mode switches every line and both labels to a fixed color, and switching it off sets them back
 * to the detail color. The longer constructor builds the view first and only then applies the
 * mode, so the lines it recolors already exist.
 */
package com.dradetia.hot97summerjam.controllers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class SubheadingView extends LinearLayout {
	private LinearLayout linesContainer;
	private TextView votesView;
	private TextView ratingsView;

	/**
	 * Color parsed from the DetailTextColor setting. Lines, ratings and votes use it, and
	 * easy-reader mode sets it back when turned off.
	 */
	private int detailTextColor;

	private Context context;
	private SettingsStore settings;
	@SuppressWarnings("unused")
	private String title;
	/**
	 * Fixed color used in place of detailTextColor while easy-reader mode is on.
	 */
	private int easyReaderTextColor;

	public SubheadingView(Context context, String[] lines, Double ratings,
			Integer votes, SettingsStore settings, String title,
			boolean easyReaderModeOn) {
		this(context, lines, ratings, votes, settings, title);
		setEasyReaderModeOn(easyReaderModeOn);
	}

	public SubheadingView(Context context, String[] lines, Double ratings,
			Integer votes, SettingsStore settings, String title) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.subheading_control, this,
				true);
		setOrientation(LinearLayout.VERTICAL);

		// apply settings
		this.context = context;
		this.settings = settings;
		this.title = title;
		detailTextColor = ColorUtils.parseHexColor(this.settings.getString(
				"DetailTextColor", "FF000000"));

		easyReaderTextColor = ColorUtils.parseHexColor("#50595f");

		// bind layout
		linesContainer = (LinearLayout) findViewById(R.id.lines_container);

		votesView = (TextView) findViewById(R.id.votes_textview);
		ratingsView = (TextView) findViewById(R.id.ratings_textview);

		// A null array adds no lines. The ratings and votes are still set.
		if (lines != null) {
			for (String line : lines) {
				setLine(line);
			}
		}
		setRatingsAndVotes(ratings, votes);
	}

	private void setLine(String line) {
		// Empty entries are skipped, so {"A", "", "B"} yields two TextViews.
		if (!StringUtils.isEmpty(line)) {
			TextView newLine = new TextView(context);
			newLine.setText(line);
			newLine.setTextColor(detailTextColor);
			// Every line gets the same weight of 1.0 in the container.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			newLine.setLayoutParams(params);
			linesContainer.addView(newLine);
		}
	}

	private void setRatingsAndVotes(Double ratings, Integer votes) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		// These display metrics let each skin icon be scaled to the screen density.
		display.getMetrics(metrics);

		// show ratings only when there is a positive value
		if (ratings != null && ratings > 0) {
			BitmapDrawable ratingsDraw = new BitmapDrawable(
					context.getResources(),
					String.format(
							((BaseFragmentActivity) context).getSkinPathPattern(), "icon_list_ratings.png"));

			// scale ratings image for high/low density screens
			if (ratingsDraw.getBitmap() != null) {
				ratingsDraw.setTargetDensity(metrics);
			} else {
				ratingsDraw = (BitmapDrawable) context.getResources()
						.getDrawable(R.drawable.list_ratings);
			}

			// set ratings text
			ratingsView.setVisibility(VISIBLE);
			// Shown exactly as Double.toString prints it, so 4.0 displays as "4.0".
			ratingsView.setText(String.valueOf(ratings));
			ratingsView.setTextColor(detailTextColor);
			ratingsView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					ratingsDraw, null);
			// Puts 5dp between the text and the icon, converted to pixels for this screen.
			ratingsView.setCompoundDrawablePadding(Integer.valueOf(
					AppUtils.dpToPx(5, getContext())).intValue());

		} else {
			ratingsView.setVisibility(GONE);
		}

		// show votes only when there is a positive value
		if (votes != null && votes > 0) {
			BitmapDrawable voteDraw = new BitmapDrawable(
					context.getResources(),
                    String.format(((BaseFragmentActivity) context).getSkinPathPattern(), "icon_list_voting.png"));

			// scale vote image for high/low density screens
			if (voteDraw.getBitmap() != null) {
				voteDraw.setTargetDensity(metrics);
			} else {
				voteDraw = (BitmapDrawable) context.getResources().getDrawable(
						R.drawable.list_voting);
			}

			// set votes text
			votesView.setVisibility(VISIBLE);
			votesView.setText(String.valueOf(votes));
			votesView.setTextColor(detailTextColor);
			votesView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					voteDraw, null);
			votesView.setCompoundDrawablePadding(Integer.valueOf(
					AppUtils.dpToPx(5, getContext())).intValue());
		} else {
			votesView.setVisibility(GONE);
		}

	}

	/**
	 * Casts every child of linesContainer to TextView, which holds because setLine adds only
	 * TextViews.
	 */
	public void setEasyReaderModeOn(Boolean modeOn) {
		if (modeOn) {
			for (int i = 0; i < linesContainer.getChildCount(); i++) {
				TextView textView = (TextView) linesContainer.getChildAt(i);
				textView.setTextColor(easyReaderTextColor);
			}
			votesView.setTextColor(easyReaderTextColor);
			ratingsView.setTextColor(easyReaderTextColor);
		} else {
			for (int i = 0; i < linesContainer.getChildCount(); i++) {
				TextView textView = (TextView) linesContainer.getChildAt(i);
				textView.setTextColor(detailTextColor);
			}
			votesView.setTextColor(detailTextColor);
			ratingsView.setTextColor(detailTextColor);
		}
	}
}
