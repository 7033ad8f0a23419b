/*
 * Shows ticker stories as one marquee line inside a TextView that it creates and adds to the given
 * container, which must be a ViewGroup. updateStories joins the titles into one text and, the
 * first time stories arrive, selects the view so the marquee starts; running records that this has
 * happened. start clears that state first, so the scroll restarts at the beginning of the new
 * text.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetia.hot97summerjam.models.Story;

import java.util.Vector;

/**
 * The home screen's news ticker: a single-line text, built into the given container, that
 * scrolls the titles of the ticker stories one after another.
 */
public class NewsTicker {
	private TextView textView;
	private boolean running;

	public NewsTicker(Context context, View container, int textColor) {
		textView = new TextView(context);
		textView.setTextColor(textColor);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// A single-line marquee scrolls while the view is selected, repeating without end.
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setMarqueeRepeatLimit(-1);
		((ViewGroup)container).addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Swaps in the stories; an idle ticker starts scrolling once it has some.
	 */
	public void updateStories(Vector<Story> stories) {
		// The loader keeps each story's title in its author field.
		StringBuilder builder = new StringBuilder();
		for(Story story : stories) {
			if(builder.length() > 0) {
				// Five spaces separate the titles, so A and B give "A     B"; nothing comes before
				// the first title.
				builder.append("     ");
			}
			builder.append(story.getAuthor());
		}
		textView.setText(builder.toString());

		// Selection is what makes a marquee move, so it is set once per start. An empty list
		// leaves the ticker idle.
		if(!running && !stories.isEmpty()) {
			running = true;
			textView.setSelected(true);
		}
	}

	/**
	 * Restarts the scroll from the first of the given stories.
	 */
	public void start(Vector<Story> stories) {
		running = false;
		// Deselecting here, and letting updateStories select again, resets the marquee to its
		// start.
		textView.setSelected(false);
		updateStories(stories);
	}
}
