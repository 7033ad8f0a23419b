/*
 * Sets up a clickable bar, hidden at first, whose background and two up arrows are PNG files
 * loaded from the current skin folder and scaled to the screen density. bindContent must be called
 * after the bar's child arrow views exist and with a context that is an Activity, since it reads
 * display metrics from that Activity's window. A click on any part of the bar is passed to the
 * NewContentListener set in bindContent.
 */
package com.dradetia.hot97summerjam.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class NewContentBarView extends RelativeLayout{

	private Context context;
	private ImageView leftUpArrow = null;
	private ImageView rightUpArrow = null;
	private NewContentListener listener;
	private String skinPathFormat;
	
	public NewContentBarView(Context context) {
		super(context);
		this.context = context;
	}
	
	public NewContentBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * The format string resolves a file name such as "back_new_stories.png" to a path inside the
	 * current skin folder.
	 */
	public void bindContent(NewContentListener newContentlistener, SettingsStore settings, String skinVersion, String currentSkin) {
		
		DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		StringBuilder pathBuilder = new StringBuilder(FileUtils.getDir(this.context, "skins", false, true).getPath());
		pathBuilder.append("/");
    	pathBuilder.append(currentSkin);
    	pathBuilder.append("/%1$s");
		this.skinPathFormat = pathBuilder.toString();
		
		this.listener = newContentlistener;
		
		Resources res = EventApplication.getInstance().getResources(); 
		
		this.leftUpArrow = (ImageView) findViewById(R.id.left_up_arrow);
		BitmapDrawable arrowDrawable = new BitmapDrawable(res, String.format(pathBuilder.toString(), "ind_arrow_show_less.png"));
		// Scales the bitmap for the display density rather than drawing it at one pixel per
		// density unit.
		arrowDrawable.setTargetDensity(metrics);
		leftUpArrow.setBackgroundDrawable(arrowDrawable);;
		
		this.rightUpArrow = (ImageView) findViewById(R.id.right_up_arrow);
		arrowDrawable = new BitmapDrawable(res, String.format(pathBuilder.toString(), "ind_arrow_show_less.png"));
		arrowDrawable.setTargetDensity(metrics);
		rightUpArrow.setBackgroundDrawable(arrowDrawable);
		
		BitmapDrawable newContentDrawable = new BitmapDrawable(res, String.format(pathBuilder.toString(), "back_new_stories.png"));
		newContentDrawable.setTargetDensity(metrics);
		this.setBackgroundDrawable(newContentDrawable);
		
		// Starts hidden; showing the bar is left to callers.
		this.setVisibility(GONE);
		
		this.setupNewContentListener(this);
	}
	
	private void setupNewContentListener(RelativeLayout layout ) {
		// The listener field is read at click time, so a later bindContent with a new listener
		// takes effect.
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNewContentClicked();
				}
			}
		});
	}
	
	public interface NewContentListener {
		public void onNewContentClicked();
	}
}
