/*
 * Binds article rows from a Cursor into list cells whose layout is chosen by a numeric layout
 * type; rows supply Title, Description, PubDate, Image and Link. newView inflates the layout,
 * colors its text from the CellTextColor setting and caches the child views in an
 * ArticleViewHolder stored as the view tag. bindView reads that holder for each row and fills in
 * the title, the description, a relative date, a thumbnail and the link. hideDate and hideImage
 * set flags that bindView checks, so they only affect rows bound after the call.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.drawables.ImageOrColorDrawable;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.DateFormatter;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ArticleViewHolder;

import java.util.Date;

public class ArticleCursorAdapter extends CursorAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private int layoutType;
    private SettingsStore settings;
    /**
     * Skin folder path ending in "/%1$s"; String.format with a file name turns it into that file's
     * full path.
     */
    private String skinPath;
    private boolean hideImage;
    private boolean hideDate;
    private int cornerRadius;
    private int borderWidth;
    /**
     * When true, bindView gives the time row a 20dp top margin instead of none.
     */
    private boolean indented;

    public ArticleCursorAdapter(Context context, SettingsStore settings, String skinName, Cursor c, int layoutType, int cornerRadius, int borderWidth) {
        super(context, c, 0);

        this.context = context;
        this.settings = settings;
        imageLoader = new ImageLoader(context, skinName, true);
        // Example: skin "blue" gives ".../skins/blue/%1$s", which bindView later formats with
        // "list_cellback.png".
        skinPath = FileUtils.getDir(context, "skins", false, true).getPath() + "/" + skinName + "/%1$s";
        setLayoutType(layoutType);
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
    }

    public void hideDate() {
        // Only sets a flag, and nothing here clears it; cells that are already bound keep their
        // time row until they are bound again.
        this.hideDate = true;
    }

    public void hideImage() {
        this.hideImage = true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder comes from the tag set in newView, so every view passed in here must have
        // been made by newView.
        ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

        // The title is trimmed and then decoded as HTML; toString drops any styling, so "Rock
        // &amp; Roll" becomes "Rock & Roll".
        String title = Html.fromHtml(cursor.getString(cursor.getColumnIndex("Title")).trim()).toString();

        String description = cursor.getString(cursor.getColumnIndex("Description"));
        // A description may be null or empty; only non-empty values are trimmed, and a null is
        // passed to setText unchanged.
        if (!StringUtils.isEmpty(description)) description = description.trim();

        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(title);

        if (holder.dateView != null) {
            // The row held in dateView shows the description, which the transformation below keeps
            // on a single line.
            holder.dateView.setText(description);
            holder.dateView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        }

        if (holder.timeView != null) {
            // PubDate is in seconds since the epoch; it is multiplied by 1000 because Date expects
            // milliseconds, so 1400000000 becomes 1400000000000.
            Long pubDate = cursor.getLong(cursor.getColumnIndex("PubDate"));
            if (!this.hideDate) {
                holder.timeView.setVisibility(View.VISIBLE);
                Date date = new Date(pubDate * 1000);
                holder.timeView.setText(DateFormatter.formatRelative(date));

                // The params are rebuilt on every bind, so a recycled cell always gets margins for
                // the current indented value; they place the time row below the description and to
                // the right of the image.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.story_description);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.story_image);

                // density converts dp to pixels, and adding 0.5 before the int cast rounds to the
                // nearest pixel: 15dp at density 1.5 is 22.5 + 0.5, truncated to 23.
                float scale = this.context.getResources().getDisplayMetrics().density;

                if (this.indented) {
                    params.setMargins(0,
                            (int)(20.0F * scale + 0.5F),
                            (int)(15.0F * scale + 0.5F),
                            0);
                } else {
                    params.setMargins(0,
                            (int)(0 * scale + 0.5F),
                            (int)(15.0F * scale + 0.5F),
                            0);
                }

                holder.timeView.setLayoutParams(params);
            } else {
                // GONE rather than INVISIBLE, so the hidden row takes up no space.
                holder.timeView.setVisibility(View.GONE);
            }
        }

        if (holder.imageView != null) {
            if (!this.hideImage) {
                String url = cursor.getString(cursor.getColumnIndex("Image"));
                // An empty or null URL hides the thumbnail, so a recycled cell does not keep
                // showing its previous image.
                if (StringUtils.isEmpty(url)) {
                    holder.imageView.setVisibility(View.GONE);
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    imageLoader.display(url, holder.imageView, "Thumbnail", null);
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        }

        // The link is kept on the holder so the row's target can be read back from the view tag.
        holder.url = cursor.getString(cursor.getColumnIndex("Link"));

        // A new background drawable is built on every bind from the skin's normal and pressed cell
        // images, using the configured corner radius and border width.
        view.setBackgroundDrawable(new ImageOrColorDrawable(context, skinPath,
                "list_cellback.png", "list_cellback_pressed.png", cornerRadius, borderWidth));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout depends only on layoutType, so every cell inflated while that value is
        // unchanged shares one layout.
        int layout = CellFormat.getLayoutResId(CellFormat.fromValue(layoutType));

        // The context must be an Activity; any other Context makes this cast throw.
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(layout, null);

        ArticleViewHolder holder = new ArticleViewHolder();

        // The default hex string is used when the setting is absent.
        int textColor = ColorUtils.parseHexColor(settings.getString("CellTextColor", "FF40FF00"));

        holder.titleView = (TextView) view.findViewById(R.id.list_item_row1);
        holder.titleView.setTextColor(textColor);

        // The second and third rows are optional: findViewById returns null when the chosen layout
        // lacks them, and bindView checks for that.
        holder.dateView = (TextView) view.findViewById(R.id.list_item_row2);
        if (holder.dateView != null) holder.dateView.setTextColor(textColor);

        holder.timeView = (TextView) view.findViewById(R.id.list_item_row3);
        if (holder.timeView != null) holder.timeView.setTextColor(textColor);

        holder.imageView = (ImageView) view.findViewById(R.id.list_item_image);

        view.setTag(holder);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Tells the list that there are five separate recycling pools, one for each layout type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Converts the one-based layoutType into a zero-based pool index, so layoutType 1 gives 0;
        // layoutType must stay within 1..5 to match the count above.
        return this.layoutType - 1;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setLayoutType(int layoutType) {
        // Only stores the value; it affects views from later newView calls and the type that
        // getItemViewType reports.
        this.layoutType = layoutType;
    }
}
