/*
 * Drives a skinned filter bar whose text and clear button report taps to a FilterBarListener. It
 * finds its child views by id instead of inflating them. setUp must be called before showText or
 * clearText: it loads the bar background and clear icon from the skin folder, colors the text from
 * settings, hides the bar's parent FrameLayout and binds both click handlers. showText and
 * clearText then show or hide that parent frame.
 */
package com.dradetia.hot97summerjam.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class FilterBarView extends RelativeLayout {
	private RelativeLayout filterBar = null;
	private BitmapDrawable background = null, clearIcon = null;
	private GenericImageViewButton clearButton = null;
	private TextView filterText = null;
	private FilterBarListener listener = null;
	private String skinPathFormat;
	/**
	 * bindTextClick reads this flag, so it must be set before the four-argument setUp runs, which
	 * the five-argument overload does.
	 */
	private boolean textClickDisabled = false;

	public interface FilterBarListener {
		public void onClearClicked();
		public void onTextClicked();
	}

	private Context context;
	public FilterBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public FilterBarView(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setUp(FilterBarListener listener, SettingsStore settingsStore, String filterName, String skinName, boolean disableTextClick) {
		this.textClickDisabled = disableTextClick;
		setUp(listener, settingsStore, filterName, skinName);
	}

	public void setUp(FilterBarListener listener, SettingsStore settingsStore, String filterName, String skinName) {
		// The context is cast to Activity to read the display metrics, so this view must be
		// created with an Activity context.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		skinPathFormat = new StringBuilder(FileUtils.getDir(context, "skins",	false, true).getPath()).append("/").append(skinName).append("/%1$s").toString();
		this.listener = listener;
		Resources resources = EventApplication.getInstance().getResources();
		background = new BitmapDrawable(resources, String.format(skinPathFormat, "back_filterbar.png"));
		clearIcon = new BitmapDrawable(resources, String.format(skinPathFormat, "button_filter_clear.png"));
		// The clear icon's target density is taken from the display metrics, so its pixel size is
		// scaled for the screen.
		clearIcon.setTargetDensity(metrics);
		filterBar = (RelativeLayout)findViewById(R.id.filter_bar_layout);
		clearButton = (GenericImageViewButton)findViewById(R.id.clear_button);
		filterText = (TextView)findViewById(R.id.filter_text);
		// FilterBarTextColor defaults to white when it is not set.
		filterText.setTextColor(ColorUtils.parseHexColor(settingsStore.getString("FilterBarTextColor", "#ffffff")));

		((FrameLayout)filterBar.getParent()).setVisibility(View.GONE);
		bindTextClick();
		bindClearButton();
	}

	public void showText(String textToShow) {
		// An empty string keeps whatever text was already showing, but the bar is still made
		// visible.
		if (!StringUtils.isEmpty(textToShow))
			filterText.setText(textToShow);
		((FrameLayout)filterBar.getParent()).setVisibility(View.VISIBLE);
	}
	
	public void clearText() {
		filterText.setText("");
		((FrameLayout)filterBar.getParent()).setVisibility(View.GONE);
	}
	
	/**
	 * The bar background is attached here together with the text tap handler. When
	 * textClickDisabled is set, the text gets no listener at all.
	 */
	private void bindTextClick() {
		if (background != null && filterBar != null)
			filterBar.setBackgroundDrawable(background);
		if (filterText != null && !textClickDisabled)
			filterText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(listener != null) listener.onTextClicked();
				}
			});
	}
	
	private void bindClearButton() {
		if (clearIcon != null && clearButton != null)
			clearButton.setImageDrawable(clearIcon);
		// The listener is checked at tap time, so with a null listener taps do nothing.
		if (clearButton != null)
			clearButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					if(listener != null) listener.onClearClicked();
				}
			});
	}
}
