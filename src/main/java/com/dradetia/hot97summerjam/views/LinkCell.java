/*
 * Builds a one-line list row that shows a link's name and keeps the link URL on the view for
 * whatever handles the selection. Construction inflates the link layout into the cell itself. It
 * then applies a transparent background that switches to a settings-driven colour when pressed,
 * and sets the skinned indicator icon and the text colour. Afterwards bindCursor fills the name
 * and URL from the current cursor row.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.ImageOrColorDrawable;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class LinkCell extends RelativeLayout {

	private TextView linkText;
	private SettingsStore settings;
	private String skinPath;
	private String dataUrl;
	
	/**
	 * Copies only the settings and skin path from the other cell, so its text and URL are not
	 * carried over.
	 */
	public LinkCell(LinkCell other) {
		super(other.getContext());
		
		setup(other.getSettings(), other.getSkinPath());
	}
	
	public LinkCell(Context ctx, SettingsStore settings, String skinPath) {
		super(ctx);
		setup(settings, skinPath);
	}
	protected void setup(SettingsStore settings, String skinPath) {
		setSettings(settings);
		setSkinPath(skinPath);
		// defaultLayoutParams is static, so it is already initialised even though it is declared
		// below this method. It makes the row fill the list width and wrap its content height.
		this.setLayoutParams(defaultLayoutParams);
		
		int layoutId = CellFormat.getLayoutResId(CellFormat.OneLine_Link);
		ViewGroup frame = this;
		
		// Inflating with the cell as root attaches the layout's views to this RelativeLayout,
		// which lets the findViewById calls below locate them.
		View.inflate(getContext(), layoutId, frame);

		int bgHex = Color.parseColor("#00000000");
		int bgHexPressed = ColorUtils.parseHexColor(getSettings().getString("DetailContainerBackgroundColorPressed", "#C0000000"));
		
		setBackgroundDrawable(new ImageOrColorDrawable(getContext(), getSkinPath(), "", "", bgHex, bgHexPressed));

		// set the indicator icon from the skin, falling back to the bundled one
		ImageView stateIndicatorView = (ImageView) findViewById(R.id.list_item_link_ind);
		// The skin path is used as a format pattern with the file name as its argument. If no
		// bitmap loads from the resulting path, the bundled icon is used instead.
		BitmapDrawable d = new BitmapDrawable(getResources(), String.format(getSkinPath(), "ind_link.png"));
		
        if (d.getBitmap() == null)
        {
            stateIndicatorView.setImageResource(R.drawable.ind_link);
        } else 
        {
        	stateIndicatorView.setImageDrawable(d);
        }
        
        int txtColor = ColorUtils.parseHexColor(getSettings().getString("DetailTextColor", "#FF000000"));
        
		linkText = (TextView) findViewById(R.id.list_item_link_text);
	
		if (linkText != null)
		{
			linkText.setTextColor(txtColor);
		}
	}

	private static final AbsListView.LayoutParams defaultLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	/**
	 * Each column is optional: a missing Name or URL column (index -1) leaves that field unchanged
	 * rather than clearing it.
	 */
	public void bindCursor(Cursor c) {
		if (linkText != null)
		{
			int fieldIndex = c.getColumnIndex("Name");
			if (fieldIndex != -1)
				linkText.setText(c.getString(fieldIndex));
		}
		
		int fieldIndex2 = c.getColumnIndex("URL");
		if (fieldIndex2 != -1)
			setDataUrl(c.getString(fieldIndex2));
		
		
	}

	public SettingsStore getSettings() {
		return settings;
	}

	public void setSettings(SettingsStore settings) {
		this.settings = settings;
	}

	public String getSkinPath() {
		return skinPath;
	}

	protected void setSkinPath(String skinPath) {
		this.skinPath = skinPath;
	}
	
	public String getDataUrl() {
		return dataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
}
