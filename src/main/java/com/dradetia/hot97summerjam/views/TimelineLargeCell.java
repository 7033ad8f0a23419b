/*
 * Timeline cell with a large picture. It fixes the cell format, adds the large timeline layout
 * into the cell container, loads the first entry of the item's image list into an extra image
 * view, and resizes the second text row when the first row is hidden or shown.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.util.SettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineLargeCell extends TimelineCell {

    protected ImageView cellImage;

    public TimelineLargeCell(final Context context, final SettingsStore settings, final String skinPath) {
        super(context, settings, skinPath);
    }

    @Override
    protected CellFormat getCellLayoutType() {
        return CellFormat.Timeline_Large;
    }

    @Override
    protected void bindViews() {
        final ViewGroup cellView = (ViewGroup) this.findViewById(R.id.list_item_cell_layout);
        // The timeline layout is inflated into the container before super.bindViews(), so lookups
        // made there can reach the views it adds; cellImage is looked up afterwards.
        View.inflate(getContext(), R.layout.cell_timeline_large, cellView);
        super.bindViews();
        this.cellImage = (ImageView) this.findViewById(R.id.list_item_large_image);
    }

    @Override
    public void bindJson(final JSONObject obj) {
        super.bindJson(obj);
        try {
            // A missing ImageList key or an empty array throws; the catch below logs it, and
            // cellImage gets no new image.
            final JSONArray imageArr = obj.getJSONArray("ImageList");
            final String imageUrl = imageArr.getString(0);
            ImageLoader.getInstance().displayImage(imageUrl,
                    cellImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRow1Visibility(final int visibility) {
        super.setRow1Visibility(visibility);
        if (this.row2 != null) {
            // Row 1 GONE gives row 2 exactly two lines; any other value, INVISIBLE included, gives
            // one.
            if (visibility == GONE) {
                this.row2.setMaxLines(2);
                this.row2.setMinLines(2);
            } else {
                this.row2.setMaxLines(1);
                this.row2.setMinLines(1);
            }
        }
    }
}
