/*
 * Shows one piece of event detail text, either a bold title or a plain description, by inflating
 * detail_text_control into itself and hiding the TextView it does not use. Text colours come from
 * the settings. Easy reader mode replaces both colours with one fixed grey, and turning it off
 * restores the colours from the settings. A null type or empty text inflates nothing.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class DetailTextControlView extends LinearLayout {
    
    public enum TextType {
        Title, Description
    }
    
    private TextView titleView;
    private TextView descriptionView;
    private Context context;
    private SettingsStore settings;
    private boolean easyReaderModeOn;
    private int easyReaderColor;
    private int titleColor;
    private int descriptionColor;

    public DetailTextControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    /**
     * Chains to the five-argument constructor first, since setEasyReaderModeOn needs the views
     * that setupText inflated.
     */
    public DetailTextControlView(Context context, TextType type, String text, SettingsStore settings, String skinPathShort, boolean easyReaderModeOn) {
        this(context, type, text, settings, skinPathShort);
        this.setEasyReaderModeOn(easyReaderModeOn);
    }
    
    public DetailTextControlView(Context context, TextType type, String text, SettingsStore settings, String skinPathShort) {
        super(context);
        this.context = context;
        this.settings = settings;
        
        //default easy reader color
        this.easyReaderColor = ColorUtils.parseHexColor("#50595f");
        
        setupText(type, text);

        if (this.easyReaderModeOn) {
            this.setEasyReaderModeOn(true);
        }
    }
    
    private void setupText(TextType type, String text) {
        // Returning early leaves titleView and descriptionView null.
        if (type == null || StringUtils.isEmpty(text)) {
            return;
        }
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.detail_text_control, this, true);
        titleView = (TextView) findViewById(R.id.detail_title_text);
        descriptionView = (TextView) findViewById(R.id.detail_description_text);

        switch (type) {
            case Title:
                titleColor = ColorUtils.parseHexColor(settings.getString("DetailTitleTextColor", "FFFFFFFF"));
                titleView.setText(text);
                titleView.setTextColor(titleColor);
                // setTextSize with a plain number uses scaled pixels, so the title is 28sp.
                titleView.setTextSize(28);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setVisibility(VISIBLE);
                descriptionView.setVisibility(GONE);
                break;
            case Description:
                descriptionColor = ColorUtils.parseHexColor(settings.getString("DetailTextColor", "FF000000"));
                descriptionView.setText(text);
                descriptionView.setTextColor(descriptionColor);
                descriptionView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                break;
        }
    }
    
    /**
     * Turning the mode off restores the colours stored by setupText; the hidden view's colour was
     * never set and stays 0, but that view is GONE.
     */
    public void setEasyReaderModeOn(Boolean easyReaderModeOn) {
        if (easyReaderModeOn) {
            titleView.setTextColor(easyReaderColor);
            descriptionView.setTextColor(easyReaderColor);
        } else {
            titleView.setTextColor(titleColor);
            descriptionView.setTextColor(descriptionColor);
        }
    }
}
