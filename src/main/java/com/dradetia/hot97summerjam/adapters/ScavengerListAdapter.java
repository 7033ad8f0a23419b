/*
 * Binds scavenger-list cursor rows into list cells. newView inflates the row layout once, tints
 * its three text views with the stored cell text color and caches them in an ImageTextViewHolder
 * tag. bindView later fills that holder from the cursor's Name, Description, PointValue and
 * ParentID columns. Cell background colors and the skin path template are read once in the
 * constructor and shared by every bound row, while the text color is read again each time a new
 * row view is inflated.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.ImageOrColorDrawable;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.viewholders.ImageTextViewHolder;

public class ScavengerListAdapter extends CursorAdapter {
    private String skinPathTemplate;
    private String skinName;
    private ImageLoader skinLoader;
    private Resources resources;
    private SettingsStore prefs;
    private int cellColor;
    private int altCellColor;
    private int cellColorShade;

    public ScavengerListAdapter(Context context, Cursor cursor, SettingsStore settings, Resources res, String skin) {
        super(context, cursor, 0);

        // The image loader uses the skin selected in settings, while the path template below is
        // built from the skin argument, so the two come from separate sources.
        skinName = SettingsStore.getSelectedSkin(context);
        this.prefs = settings;
        resources = res;
        skinLoader = new ImageLoader(context, skinName);

        // The template keeps one %1$s slot for a file name, so String.format(skinPathTemplate,
        // "completed_stamp.png") yields that file inside this skin's folder under the skins
        // directory.
        skinPathTemplate = FileUtils.getDir(context, "skins", false, true).getPath() + "/" + skin + "/%1$s";
        // Missing color keys fall back to the string "00000000" before parsing.
        cellColor = ColorUtils.parseHexColor(prefs.getString("CellColor", "00000000"));
        altCellColor = ColorUtils.parseHexColor(prefs.getString("AltCellColor", "00000000"));
        // The pressed-state shade reads the same CellColor string but uses the alpha-aware parser,
        // so it need not equal cellColor.
        cellColorShade = ColorUtils.parseHexColorWithAlpha(prefs.getString("CellColor", "00000000"));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the holder set in newView, so every view passed here must have been created
        // by newView.
        ImageTextViewHolder holder = (ImageTextViewHolder)view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("Name")));
        // Carriage returns are stripped so only line feeds remain as breaks; Description must not
        // be null, since replace is called on it directly.
        holder.subtitle.setText(cursor.getString(cursor.getColumnIndex("Description")).replace("\r", ""));
        // PointValue is compared as a string, so only exactly "1" gets the singular label; "01" or
        // "1.0" would read "points".
        if("1".equals(cursor.getString(cursor.getColumnIndex("PointValue")))){
            holder.detail.setText(cursor.getString(cursor.getColumnIndex("PointValue"))+" point");
        }else{
            holder.detail.setText(cursor.getString(cursor.getColumnIndex("PointValue"))+" points");
        }

        // Odd cursor positions take altCellColor and even ones (starting at 0) take cellColor,
        // which stripes the rows; both use the same skin images and pressed shade.
        if(cursor.getPosition()%2!=0) {
            view.setBackgroundDrawable(new ImageOrColorDrawable(context, skinPathTemplate, "list_cellback.png", "list_cellback_pressed.png", altCellColor, cellColorShade));
        }
        else{
            view.setBackgroundDrawable(new ImageOrColorDrawable(context, skinPathTemplate, "list_cellback.png", "list_cellback_pressed.png", cellColor, cellColorShade));
        }

        // A non-zero ParentID shows the image view that newView loaded with completed_stamp.png;
        // zero hides it with GONE so it takes no space.
        if(cursor.getInt(cursor.getColumnIndex("ParentID"))!=0) {
            holder.image.setVisibility(View.VISIBLE);
        }else {
            holder.image.setVisibility(View.GONE);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The context must be an Activity, because its layout inflater is reached through a cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        int cellTextColor = ColorUtils.parseHexColor(prefs.getString("CellTextColor", "FF40FF00"));

        // Inflated with a null root, so the item layout's root layout_ attributes have no parent
        // to apply to.
        View view = inflater.inflate(R.layout.scavenger_list_list_item, null);

        ImageTextViewHolder holder = new ImageTextViewHolder();
        holder.title = (TextView) view.findViewById(R.id.scavenger_list_name);
        holder.title.setTextColor(cellTextColor);
        holder.subtitle = (TextView) view.findViewById(R.id.scavenger_list_description);
        holder.subtitle.setTextColor(cellTextColor);
        holder.detail = (TextView)view.findViewById(R.id.scavenger_list_points);
        holder.detail.setTextColor(cellTextColor);
        holder.image = (ImageView) view.findViewById(R.id.scavenger_list_completed);
        // The stamp bitmap is decoded from the skin folder once per new view and kept across
        // rebinds; bindView only toggles its visibility.
        holder.image.setImageDrawable(new BitmapDrawable(resources, String.format(skinPathTemplate, "completed_stamp.png")));
        view.setTag(holder);

        return view;
    }

    public ImageLoader getSkinLoader() {
        return skinLoader;
    }

    public void setSkinLoader(ImageLoader value) {
        skinLoader = value;
    }

    /**
     * Delegates unchanged and returns the previous cursor without closing it, as
     * CursorAdapter.swapCursor does.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        return super.swapCursor(cursor);
    }
}
