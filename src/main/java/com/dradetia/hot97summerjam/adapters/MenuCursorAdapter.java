/*
 * Binds menu entries from a Cursor in one of two styles chosen at construction: list (0) or grid
 * (1). newView inflates the layout for the style; for lists it also sets the text color and a skin
 * background with pressed and normal images. bindView fills the LabelViewHolder from the view tag,
 * giving grid icons a pressed and an unpressed image and shrinking the text size for long names.
 * Skin files are found by formatting skinPath with a file name.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.viewholders.LabelViewHolder;

public class MenuCursorAdapter extends CursorAdapter {
    /**
     * newView treats 0 as a list and any other value as a grid, but bindView sets icons only for
     * 1.
     */
    private int layoutStyle;
    private int textColor;
    /**
     * 0 keeps the skin drawable as the list background.
     */
    private int backgroundColor;
    private String skinPath;

    public MenuCursorAdapter(Context context, Cursor c, int layoutStyle, int textColor, int backgroundColor, String skinPath) {
        super(context, c, 0);

        this.layoutStyle = layoutStyle;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.skinPath = skinPath;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LabelViewHolder holder = (LabelViewHolder) view.getTag();

        if (this.layoutStyle == 1) { // Grid
            StateListDrawable states = new StateListDrawable();
            // The pressed image name is made by inserting "_pressed", so "home.png" becomes
            // "home_pressed.png".
            states.addState(new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(context.getResources(),
                            String.format(this.skinPath,
                                    cursor.getString(cursor.getColumnIndex("Image")).replace(".png", "_pressed.png"))));

            // The negated attribute matches only when the view is not pressed.
            states.addState(new int[]{-android.R.attr.state_pressed}, // not pressed
                    new BitmapDrawable(context.getResources(),
                            String.format(this.skinPath,
                                    cursor.getString(cursor.getColumnIndex("Image")))));

            holder.icon.setImageDrawable(states);
        }

        // Only the list layout sets label, so grid rows skip this block.
        if (holder.label != null) {
            String name = cursor.getString(cursor.getColumnIndex("Name"));

            holder.label.setText(name);

            // Longer names get smaller text, in sp: more than 20 characters gives 12, 19 or 20
            // gives 14, and anything shorter gives 16.
            if (name.length() > 20) {
                holder.label.setTextSize(12.0f);
            } else if (name.length() > 18) {
                holder.label.setTextSize(14.0f);
            } else {
                holder.label.setTextSize(16.0f);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = null;

        LabelViewHolder holder = new LabelViewHolder();

        if (this.layoutStyle == 0) { // List
            view = inflater.inflate(R.layout.menu_list_item, null);

            holder.label = (TextView) view.findViewById(R.id.menu_name);
            holder.label.setTextColor(this.textColor);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{-android.R.attr.state_pressed}, // not pressed
                    new BitmapDrawable(context.getResources(),
                            String.format(skinPath, "menu_cellback.png")));
            states.addState(new int[]{android.R.attr.state_pressed}, // pressed
                    new BitmapDrawable(context.getResources(),
                            String.format(skinPath, "menu_cellback_pressed.png")));

            view.setBackgroundDrawable(states);

            // A non-zero color replaces the state drawable set just above, including its pressed
            // look.
            if (this.backgroundColor != 0) view.setBackgroundColor(this.backgroundColor);
        } else { // Grid
            view = inflater.inflate(R.layout.menu_grid_item, null);
        }

        // Both layouts look up the icon, but bindView only uses it in the grid style.
        holder.icon = (ImageView) view.findViewById(R.id.menu_image);

        view.setTag(holder);

        return view;
    }
}
