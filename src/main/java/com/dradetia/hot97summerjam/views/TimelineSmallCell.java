/*
 * Timeline cell with a small layout. It fixes the cell format, adds the small timeline layout into
 * the cell container, and keeps the second text row's line count matched to which of the other two
 * rows are shown each time their visibility changes.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class TimelineSmallCell extends TimelineCell {

    public TimelineSmallCell(Context context, SettingsStore settings, String skinPath) {
        super(context, settings, skinPath);
    }

    @Override
    protected CellFormat getCellLayoutType() {
        return CellFormat.Timeline_Small;
    }

    @Override
    protected void bindViews() {
        final ViewGroup cellView = (ViewGroup) this.findViewById(R.id.list_item_cell_layout);
        View.inflate(getContext(), R.layout.cell_timeline_small, cellView);
        super.bindViews();
    }

    @Override
    public void setRow1Visibility(int visibility) {
        super.setRow1Visibility(visibility);
        updateRowLines();
    }

    @Override
    public void setRow3Visibility(int visibility) {
        super.setRow3Visibility(visibility);
        updateRowLines();
    }

    /**
     * Row 2 gets one line while row 3 is VISIBLE. Otherwise it gets three lines when row 1 is GONE
     * and two when it is not, and a missing row counts as GONE. Example: row 1 INVISIBLE and row 3
     * GONE gives two lines.
     */
    protected void updateRowLines() {
        if (this.row2 != null) {
            final int row3Visible = (this.row3 == null ? GONE : this.row3.getVisibility());
            if (row3Visible == VISIBLE) {
                this.row2.setMaxLines(1);
                this.row2.setMinLines(1);
            } else {
                final int row1Visible = (this.row1 == null ? GONE : this.row1.getVisibility());
                if (row1Visible == GONE) {
                    this.row2.setMaxLines(3);
                    this.row2.setMinLines(3);
                } else {
                    this.row2.setMaxLines(2);
                    this.row2.setMinLines(2);
                }
            }
        }
    }
}
