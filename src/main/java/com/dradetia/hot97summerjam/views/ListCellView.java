package com.dradetia.hot97summerjam.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.config.ContentAction;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.drawables.ImageOrColorDrawable;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

/**
 * Base list cell. Layout, colors and images come from settings and the skin path; subclasses pick
 * the layout type and inflate extra views in bindViews.
 */
public class ListCellView extends LinearLayout
{

    private static final AbsListView.LayoutParams LAYOUT_PARAMS =
            new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    protected static int defaultNoImageResource = R.drawable.default_no_image;

    protected String link;
    protected String jsonObject;
    protected DataType dataType;
    protected int dataTypeIndex;
    protected SettingsStore settings;
    protected com.dradetia.hot97summerjam.config.CellFormat cellLayoutType;
    protected int dataId = -1;
    protected ContentAction actionType;
    protected String dispatchUri;
    protected String dataUrl = "";
    protected String imageDirectory;
    protected ListCellContentView contentView;
    protected String skinPath;
    protected View gutterLayout;
    protected TextView gutterLine1;
    protected TextView gutterLine2;
    protected TextView headerView;
    protected ImageView image;
    protected TextView row1;
    protected TextView row2;
    protected TextView row3;
    protected RelativeLayout shareLayout;
    protected ImageView shareImage;

    protected int storedAdapterType, storedAdapterPosition;

    protected UserDataView userData;

    public ListCellView(final Context context, final SettingsStore settings, final String skinPath,
                        final DataType type, final int typeIndex) {
        super(context);
        // Both constructors share initialize; the copy constructor takes only settings, skin and
        // data type, not the bound data.
        this.initialize(settings, skinPath, type, typeIndex);
    }

    public ListCellView(final ListCellView other) {
        super(other.getContext());
        this.initialize(other.getSettings(), other.getSkinPath(), other.getDataType(), other.getDataTypeIndex());
    }

    private void initialize(final SettingsStore settings, final String skinPath, final DataType type,
                            final int typeIndex) {
        this.settings = settings;
        this.skinPath = skinPath;
        this.dataType = type;
        this.dataTypeIndex = typeIndex;
        // Computed before inflating because the layout resource depends on it; subclasses override
        // getCellLayoutType to choose a fixed format.
        this.cellLayoutType = this.getCellLayoutType();
        this.setupImageDirectory();
        this.setLayoutParams(new AbsListView.LayoutParams(LAYOUT_PARAMS));
        this.setOrientation(VERTICAL);
        final int resId = CellFormat.getLayoutResId(this.cellLayoutType);
        View.inflate(this.getContext(), resId, this);
        this.bindViews();
    }

    public void bindCursor(final Cursor c) {
        // Prefix picks per-type settings such as CellLine1Type, which choose what each row shows
        // from the cursor columns.
        final String settingsPrefix = DataType.settingPrefix(this.getDataType(),
                this.getDataTypeIndex());

        if (this.hasImage()) {
            final int imgIdx = c.getColumnIndex("Image");
            // A cursor without an Image column leaves the image as is; an empty value shows the
            // default image.
            if (imgIdx != -1) {
                final String imgUrl = c.getString(imgIdx);
                if (TextUtils.isEmpty(imgUrl)) {
                    this.showDefaultImage();
                } else {
                    this.setImage(this.getImageDirectory() + imgUrl);
                }
            }
        }

        if (this.hasRow1()) {
            this.setRow1Info(StringUtils.formatCellLine(this.getSettings().getInt(
                    String.format("%1$sCellLine1Type", settingsPrefix), 0), c));
        }

        if (this.hasRow2()) {
            this.setRow2Info(StringUtils.formatCellLine(this.getSettings().getInt(
                    String.format("%1$sCellLine2Type", settingsPrefix), 0), c));
        }

        if (this.hasRow3()) {
            this.setRow3Info(StringUtils.formatCellLine(this.getSettings().getInt(
                    String.format("%1$sCellLine3Type", settingsPrefix), 0), c));
        }

        // URL and _id are only set when the columns exist, so a reused cell can keep an earlier
        // value.
        final int dataUrlIdx = c.getColumnIndex("URL");
        if (dataUrlIdx != -1) {
            this.setDataUrl(c.getString(dataUrlIdx));
        }

        final int dataIdIdx = c.getColumnIndex("_id");
        if (dataIdIdx != -1) {
            this.setDataId(c.getInt(dataIdIdx));
        }
    }

    public void showMargins() {
        this.findViewById(R.id.list_item_top_margin).setVisibility(VISIBLE);
        this.findViewById(R.id.list_item_bottom_margin).setVisibility(VISIBLE);
    }

    public void setMarginsForList(final int height) {
        // Height is in dp and converted to pixels; the same params object is shared by both
        // margins.
        final int px = AppUtils.dpToPx(height, this.getContext());
        final View topMargin = this.findViewById(R.id.list_item_top_margin);
        final View bottomMargin = this.findViewById(R.id.list_item_bottom_margin);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, px);
        topMargin.setLayoutParams(params);
        bottomMargin.setLayoutParams(params);
        this.showMargins();
    }

    /**
     * Return the cell layout style to use for this cell. This is determined by examining the
     * configuration settings stored for this data type and index.
     *
     * @return The layout style.
     */
    protected CellFormat getCellLayoutType() {
        return CellFormat.getCellFormatFor(this.getSettings(), this.getDataType(),
                this.getDataTypeIndex());
    }

    protected void bindViews() {
        this.contentView = (ListCellContentView) this.findViewById(R.id.list_item_cell_layout);

        final int backColor = ColorUtils.parseHexColor(this.getSettings().getString("CellBackgroundColor",
                "FFC0C0C0"));
        final BitmapDrawable backBmd = new BitmapDrawable(this.getResources(),
                String.format(this.getSkinPath(), "list_cellback.png"));
        // The skin background image wins; the configured color is used only when it fails to load.
        if (backBmd.getBitmap() != null) {
            this.contentView.setBackgroundDrawable(backBmd);
        } else {
            this.contentView.setBackgroundDrawable(new ColorDrawable(backColor));
        }

        this.shareLayout = (RelativeLayout) this.findViewById(R.id.list_item_share_layout);
        if (this.shareLayout != null) {
            this.shareLayout.setBackgroundColor(ColorUtils.parseHexColor(this.getSettings().getString("TimelineShareCellColor",
                    "#96C0000A")));
            final DisplayMetrics dm = new DisplayMetrics();
            ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            this.shareImage = (ImageView) this.findViewById(R.id.list_item_share_image_view);
            BitmapDrawable d = new BitmapDrawable(this.getResources(), String.format(
                    this.getSkinPath(), "button_timeline_share.png"));
            d.setTargetDensity(dm);
            this.shareImage.setBackgroundDrawable(d);
        }

        final View foregroundLayout = this.contentView
                .findViewById(R.id.list_item_cell_foreground);
        final int foreColor = ColorUtils.parseHexColor(this.getSettings().getString("CellForegroundColor",
                "FFFFFFFF"));
        final int prsdForeColor =
                ColorUtils.parseHexColor(this.getSettings().getString("CellForegroundColorPressed", "FFC0C0C0"));
        foregroundLayout.setBackgroundDrawable(new ImageOrColorDrawable(this.getContext(), this.getSkinPath(),
                "", "", foreColor, prsdForeColor));

        this.image = (ImageView) this.contentView.findViewById(R.id.list_item_image);
        // The image view is hidden when the layout format has none, which also makes hasImage
        // false.
        if (this.image != null && !CellFormat.hasImage(this.cellLayoutType)) {
            this.image.setVisibility(View.GONE);
        }

        final int textColor = ColorUtils.parseHexColor(this.getSettings().getString("CellTextColor", "FF40FF00"));
        this.row1 = (TextView) this.contentView.findViewById(R.id.list_item_row1);
        if (this.row1 != null) {
            this.row1.setTextColor(textColor);
        }
        this.row2 = (TextView) this.contentView.findViewById(R.id.list_item_row2);
        if (this.row2 != null) {
            this.row2.setTextColor(textColor);
        }
        this.row3 = (TextView) this.contentView.findViewById(R.id.list_item_row3);
        if (this.row3 != null) {
            this.row3.setTextColor(textColor);
        }
    }

    /**
     * Prepare the view to show the header.
     */
    public void showHeader() {
        if (this.headerView == null) {
            this.headerView = (TextView) this.findViewById(R.id.list_item_separator);
        }
        this.headerView.setTextColor(ColorUtils.parseHexColor(this.getSettings().getString("HeaderTextColor",
                "FFFFFFFF")));
        this.headerView.setBackgroundColor(ColorUtils.parseHexColor(this.getSettings().getString("CellHeaderColor",
                "FF000000")));
        this.headerView.setVisibility(VISIBLE);
    }

    /**
     * Hide the header view widget.
     */
    public void hideHeader() {
        if (this.headerView == null) {
            this.headerView = (TextView) this.findViewById(R.id.list_item_separator);
        }
        this.headerView.setVisibility(GONE);
    }

    /**
     * Check if this View has a header component.
     *
     * @return True if the header view exists.
     */
    public boolean hasHeader() {
        return this.headerView != null;
    }

    /**
     * Update the contents of the header view.
     *
     * @param headerText The new header content.
     */
    public void setHeaderText(final String headerText) {
        this.showHeader();
        this.headerView.setText(headerText);
    }

    /**
     * Get the current content of the header view.
     */
    public String getHeaderText() {
        // Returns an empty string when the header has never been looked up.
        return (this.headerView != null ? this.headerView.getText().toString() : "");
    }

    /**
     * Prepare the view to show the gutter.
     */
    public void showGutter() {
        // Quietly does nothing when the layout has no gutter, so callers that use gutterLine1
        // afterwards need hasGutter.
        if (this.gutterLayout == null) {
            this.gutterLayout = this.findViewById(R.id.list_item_gutter_layout);
            if (this.gutterLayout == null) {
                return;
            }
        }
        if (this.gutterLine1 == null) {
            this.gutterLine1 = (TextView) this.gutterLayout.findViewById(R.id.list_item_gutter_line1);
            this.gutterLine1.setTextColor(ColorUtils.parseHexColor(this.getSettings().getString(
                    "GutterTextColor", "FF40FF00")));
        }
        if (this.gutterLine2 == null) {
            this.gutterLine2 = (TextView) this.gutterLayout.findViewById(R.id.list_item_gutter_line2);
            this.gutterLine2.setTextColor(ColorUtils.parseHexColor(this.getSettings().getString(
                    "GutterTextColor", "FF40FF00")));
        }
        this.gutterLayout.setVisibility(VISIBLE);
    }

    /**
     * Hide the gutter view when it has not been looked up yet, then drop the references to the
     * gutter views.
     */
    public void hideGutter() {
        if (this.gutterLayout == null) {
            this.gutterLayout = this.findViewById(R.id.list_item_gutter_layout);
            if (this.gutterLayout != null) {
                this.gutterLayout.setVisibility(GONE);
            }
        }
        // References are dropped so the next showGutter looks the views up and recolors them
        // again.
        this.gutterLayout = null;
        this.gutterLine1 = null;
        this.gutterLine2 = null;
    }

    /**
     * Check if the view has a gutter.
     *
     * @return True if the gutter exists.
     */
    public boolean hasGutter() {
        // True only after showGutter found all three views, not merely when the layout has a
        // gutter.
        return this.gutterLayout != null && this.gutterLine1 != null && this.gutterLine2 != null;
    }

    /**
     * Update the text in the gutter view. The second gutter line is cleared.
     *
     * @param gutterText the new top line value of the gutter.
     */
    public void setGutterInfo(final String gutterText) {
        this.setGutterText(gutterText, "");
    }

    /**
     * Update the text in the gutter view.
     *
     * @param gutterText1 the new top line value of the gutter.
     * @param gutterText2 the new bottom line value of the gutter.
     */
    public void setGutterText(final String gutterText1, final String gutterText2) {
        this.showGutter();
        this.gutterLayout.setBackgroundColor(ColorUtils.parseHexColor(this.getSettings().getString(
                "GutterBackgroundColor", "FFC0C0C0")));
        this.gutterLine1.setText(gutterText1);
        this.gutterLine2.setText(gutterText2);
    }

    public void clearGutter() {
        this.showGutter();
        // Keeps the gutter visible but empty, so cells line up with ones that show gutter text.
        this.gutterLayout.setBackgroundColor(Color.TRANSPARENT);
        this.gutterLine1.setText("");
        this.gutterLine2.setText("");
    }

    public void showDefaultImage() {
        if (this.hasImage()) {
            final BitmapDrawable bmd = new BitmapDrawable(String.format(this.getSkinPath(),
                    "list_no_image.png"));
            if (bmd.getBitmap() != null) {
                this.image.setImageDrawable(bmd);
            } else {
                this.image.setImageResource(getDefaultNoImageResource());
            }
        }
    }

    /**
     * Load the image stored at the given URL into the image view in the cell.
     *
     * @param imageUrl The url of the image.
     */
    public void setImage(final String imageUrl) {
        if (this.hasImage()) {
            // The default image shows while the loader fetches the URL, so a reused cell never
            // shows the old picture.
            this.showDefaultImage();
            ImageLoader.getInstance().displayImage(imageUrl,
                    this.image);
        }
    }

    /**
     * Check if the cell has a view to display an image.
     *
     * @return True if the cell has a view to display an image.
     */
    public boolean hasImage() {
        return this.image != null && this.image.getVisibility() == View.VISIBLE;
    }

    protected void setupImageDirectory() {
        final String cloudPath = this.getSettings().getString("CloudDirectory", "");
        this.setImageDirectory(cloudPath + "Images/" + "Thumbnail"
                + "/");
    }

    /**
     * Check if this cell has a view to display information on the first row.
     *
     * @return True if row 1 is available.
     */
    public boolean hasRow1() {
        return this.row1 != null;
    }

    /**
     * Check if the cell has a view to display information on the second row.
     *
     * @return True if row 2 is available.
     */
    public boolean hasRow2() {
        return this.row2 != null;
    }

    /**
     * Check if the cell has a view to display information on the third row.
     *
     * @return True if row 3 is available.
     */
    public boolean hasRow3() {
        return this.row3 != null;
    }

    /**
     * Update the information displayed in the first row of the cell.
     *
     * @param row1Info The information to display.
     */
    public void setRow1Info(final String row1Info) {
        if (this.row1 != null) {
            this.row1.setText(row1Info);
        }
    }

    /**
     * Update the information displayed in the second row of the cell.
     *
     * @param row2Info The information to display.
     */
    public void setRow2Info(final String row2Info) {
        if (this.row2 != null) {
            this.row2.setText(row2Info);
        }
    }

    /**
     * Update the information displayed in the third row of the cell.
     *
     * @param row3Info The information to display.
     */
    public void setRow3Info(final String row3Info) {
        if (this.row3 != null) {
            this.row3.setText(row3Info);
        }
    }

    public void setUserData(final UserDataView userData) {
        this.userData = userData;
        ((ViewGroup) this.findViewById(R.id.list_item_userdata_container)).addView(userData);
    }

    public boolean hasUserData() {
        return this.userData != null;
    }

    public UserDataView getUserData() {
        return this.userData;
    }

    public void setRow1Visibility(final int visibility) {
        if (this.row1 != null) {
            this.row1.setVisibility(visibility);
        }
    }

    public void setRow2Visibility(final int visibility) {
        if (this.row2 != null) {
            this.row2.setVisibility(visibility);
        }
    }

    public void setRow3Visibility(final int visibility) {
        if (this.row3 != null) {
            this.row3.setVisibility(visibility);
        }
    }

    public void setImageVisibility(final int visibility) {
        if (this.image != null) {
            this.image.setVisibility(visibility);
        }
    }

    /**
     * @return the settings
     */
    public SettingsStore getSettings() {
        return this.settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(final SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * @return the skinPath
     */
    public String getSkinPath() {
        return this.skinPath;
    }

    /**
     * @param skinPath the skinPath to set
     */
    protected void setSkinPath(final String skinPath) {
        this.skinPath = skinPath;
    }

    /**
     * @return the type
     */
    public DataType getDataType() {
        return this.dataType;
    }

    /**
     * @param type the type to set
     */
    protected void setDataType(final DataType type) {
        this.dataType = type;
    }

    /**
     * @return the typeIndex
     */
    public int getDataTypeIndex() {
        return this.dataTypeIndex;
    }

    /**
     * @param typeIndex the typeIndex to set
     */
    protected void setDataTypeIndex(final int typeIndex) {
        this.dataTypeIndex = typeIndex;
    }

    public String getImageDirectory() {
        return this.imageDirectory;
    }

    protected void setImageDirectory(final String imageDirectory) {
        this.imageDirectory = imageDirectory;
    }

    /**
     * Get the ID of the data object represented by this cell.
     */
    public int getDataId() {
        return this.dataId;
    }

    /**
     * @param dataId the dataId to set
     */
    public void setDataId(final int dataId) {
        this.dataId = dataId;
    }

    public String getDataUrl() {
        return this.dataUrl;
    }

    /**
     * @param dispatchUri the dispatchUri to set
     */
    public void setDispatchUri(final String dispatchUri) {
        this.dispatchUri = dispatchUri;
    }

    /**
     * @return the dispatchUri
     */
    public String getDispatchUri() {
        return this.dispatchUri;
    }

    /**
     * @param actionType the actionType to set
     */
    public void setActionType(final ContentAction actionType) {
        this.actionType = actionType;
    }

    /**
     * @return the actionType
     */
    public ContentAction getActionType() {
        return this.actionType;
    }

    public void setDataUrl(final String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public String getLink() {
        return this.link;
    }

    public void setJsonObject(final String obj){
        this.jsonObject = obj;
    }

    public String getJsonObject(){
        return this.jsonObject;
    }

    public static int getDefaultNoImageResource() {
        return defaultNoImageResource;
    }

    public static void setDefaultNoImageResource(final int resourceId) {
        // Static, so the change affects every cell created afterwards.
        defaultNoImageResource = resourceId;
    }

    public void setStoredAdapterType(int storedAdapterType) {
        this.storedAdapterType = storedAdapterType;
    }

    public int getStoredAdapterType() {
        return storedAdapterType;
    }

    public int getStoredAdapterPosition() {
        return storedAdapterPosition;
    }
}
