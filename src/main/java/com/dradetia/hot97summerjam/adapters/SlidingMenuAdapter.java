/*
 * Feeds the sliding menu from a cursor. Each row layout holds both a category header and a
 * tappable image button, and bindView shows exactly one of them. SubMenu rows become upper-cased
 * header titles. Other rows get a skin image, a label and a click listener that reports the row's
 * position to the owning MainMenuFragment. Text and background colors are fixed at construction,
 * while skin images are resolved through the hosting BaseFragmentActivity's path pattern, so the
 * adapter's context must be that activity.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.fragments.MainMenuFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.viewholders.ButtonViewHolder;
import com.dradetia.hot97summerjam.views.GenericImageViewButton;

public class SlidingMenuAdapter extends CursorAdapter {
    private SettingsStore prefs;
    private int textColor;
    private int backgroundColor;
    private String skinPathTemplate;
    private MainMenuFragment listFragment;

    /**
     * color tints both the item title and the header title; backgColor replaces the skin
     * background only when it is non-zero.
     */
    public SlidingMenuAdapter(Context context, SettingsStore settingsStore, MainMenuFragment listFragment, Cursor menuCursor, int color, int backgColor, String skinTemplatePath) {
        super(context, menuCursor, 0);

        prefs = settingsStore;
        textColor = color;
        backgroundColor = backgColor;
        skinPathTemplate = skinTemplatePath;
        this.listFragment = listFragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ButtonViewHolder holder = (ButtonViewHolder) view.getTag();
        //if the cell is a single header or "Sub Menu" category.
        if (cursor.getInt(cursor.getColumnIndex("Type")) == ActionType.SubMenu.getValue()){
            holder.container.setVisibility(View.VISIBLE);
            holder.footer.setVisibility(View.GONE);
            // Headers get a fixed background color that ignores the configured colors.
            holder.container.setBackgroundColor(Color.parseColor("#555555"));
            String name = cursor.getString(cursor.getColumnIndex("Name"));
            holder.subtitle.setText(name.toUpperCase());
        } else {
            // The position is captured as a final local so the listener reports the row this view
            // was bound to; a later rebind of a recycled view installs a new listener with the new
            // position.
            final int position = cursor.getPosition();
            int type = cursor.getInt(cursor.getColumnIndex("Type"));
            // Only ChangeInstance rows append the currently selected instance name after a space,
            // through the format "%1$s %2$s"; every other row shows Name as is.
            String buttonText = type != ActionType.ChangeInstance.getValue() ? cursor.getString(cursor.getColumnIndex("Name")) :
                    String.format("%1$s %2$s", cursor.getString(cursor.getColumnIndex("Name")), EventInstance.getSelectedInstanceName(prefs));
            holder.footer.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.GONE);

            // The Image column is a file name put into the activity's skin path pattern, and the
            // bitmap is decoded again on every bind.
            BitmapDrawable image = new BitmapDrawable(mContext.getResources(), String.format(((BaseFragmentActivity)mContext).getSkinPathPattern(), cursor.getString(cursor.getColumnIndex("Image"))));
            holder.button.setImageDrawable(image);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No list or view is passed, so onListItemClick has to work from the position
                    // alone; the id is always 0.
                    listFragment.onListItemClick(null, null, position, 0);
                }
            });

            if (holder.title != null)
                holder.title.setText(buttonText);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        ButtonViewHolder holder = new ButtonViewHolder();

        View view = inflater.inflate(R.layout.sliding_menu_list_item, null);
        holder.title = (TextView) view.findViewById(R.id.sliding_menu_name);
        holder.title.setTextColor(textColor);
        holder.subtitle = (TextView) view.findViewById(R.id.sliding_menu_header_name);
        holder.subtitle.setTextColor(textColor);
        holder.container = (RelativeLayout) view.findViewById(R.id.sliding_menu_item_header);
        holder.footer = (RelativeLayout) view.findViewById(R.id.sliding_menu_item);
        // The skin image is set first and then replaced by a solid color when backgroundColor is
        // non-zero, so 0 means keep menu_cellback.png.
        view.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), String.format(((BaseFragmentActivity) mContext).getSkinPathPattern(), "menu_cellback.png")));
        if (backgroundColor != 0) {
            view.setBackgroundColor(backgroundColor);
        }

        holder.button = (GenericImageViewButton) view.findViewById(R.id.sliding_menu_image);
        view.setTag(holder);

        return view;
    }
}
