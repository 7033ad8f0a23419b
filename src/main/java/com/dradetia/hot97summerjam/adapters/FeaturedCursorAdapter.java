/*
 * Binds featured entries from a Cursor into featured_list_item cells, each showing a name, a
 * description, a medium thumbnail, a type icon and an overlay badge from the skin folder. newView
 * caches the child views in an EventViewHolder stored as the tag and colors the text from the
 * FeaturedItemTextColor setting. bindView fills the views and also copies ParentID, ParentType and
 * Custom onto the holder, so the row's target can be read back from the view. iconForType maps
 * ParentType codes to icon file names in the skin.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.EventViewHolder;

public class FeaturedCursorAdapter extends CursorAdapter {
    private ImageLoader imageLoader;
    private SettingsStore settings;
    /**
     * Skin folder path ending in "/%1$s", filled with a file name through String.format.
     */
    private String skinPath;

    public FeaturedCursorAdapter(Context context, SettingsStore settings, String skinName, Cursor c) {
        super(context, c, 0);

        this.settings = settings;
        imageLoader = new ImageLoader(context, skinName, true);
        skinPath = FileUtils.getDir(context, "skins", false, true).getPath() + "/" + skinName + "/%1$s";
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventViewHolder holder = (EventViewHolder) view.getTag();

        // Name is trimmed and then decoded as HTML, and toString drops any markup; a null Name
        // throws here.
        String title = Html.fromHtml(cursor.getString(cursor.getColumnIndex("Name")).trim()).toString();

        String description = cursor.getString(cursor.getColumnIndex("Description"));
        if (!StringUtils.isEmpty(description)) description = description.trim();

        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(title);

        holder.subtitleView.setVisibility(View.VISIBLE);
        // A null description is passed to setText as is; only non-empty values are trimmed above.
        holder.subtitleView.setText(description);

        // These three values are not displayed; they are stored so code handling a tap on the row
        // can find its target.
        holder.id = cursor.getLong(cursor.getColumnIndex("ParentID"));
        holder.type = cursor.getInt(cursor.getColumnIndex("ParentType"));
        holder.name = cursor.getString(cursor.getColumnIndex("Custom"));

        // imageUrl receives the decoded title, not the Image column.
        holder.imageUrl = title;

        if (holder.thumbnail != null) {
            String url = cursor.getString(cursor.getColumnIndex("Image"));
            // An empty or null URL hides the thumbnail, so a recycled cell does not keep an
            // earlier image.
            if (StringUtils.isEmpty(url)) {
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Requests the "Medium" image and passes 320 and 200 as the target size.
                imageLoader.displayImage(url, holder.thumbnail, "Medium", null, 320, 200);
            }
        }

        Resources res = context.getResources();
        // The icon path comes from the skin template and the type code: type 2 gives
        // ".../icon_featured_event.png". An unmapped type gives an empty name, so the path ends at
        // the skin folder itself.
        holder.icon.setBackgroundDrawable(new BitmapDrawable(res, String.format(skinPath, iconForType(holder.type))));
        // Every row uses the same badge image.
        holder.badge.setBackgroundDrawable(new BitmapDrawable(res, String.format(skinPath, "featured_cellback.png")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.featured_list_item, null);

        EventViewHolder holder = new EventViewHolder();

        // Falls back to the default hex string when the setting is absent.
        int textColor = ColorUtils.parseHexColor(settings.getString("FeaturedItemTextColor", "FF40FF00"));

        holder.titleView = (TextView) view.findViewById(R.id.feature_title);
        holder.titleView.setTextColor(textColor);

        holder.subtitleView = (TextView) view.findViewById(R.id.feature_description);
        holder.subtitleView.setTextColor(textColor);

        holder.thumbnail = (ImageView) view.findViewById(R.id.feature_image);

        holder.icon = (ImageView) view.findViewById(R.id.feature_icon);
        holder.badge = (ImageView) view.findViewById(R.id.feature_overlay);

        view.setTag(holder);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Declares five view types, but getItemViewType is inherited from BaseAdapter, so every
        // row reports type 0.
        return 5;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public String iconForType(int type) {
        // Codes are grouped so that several map to one icon: 2 and 127 both give the event icon, 8
        // through 11 give the social icon, and any unlisted code gives "".
        switch (type) {
            case 2:
            case 127:
                return "icon_featured_event.png";
            case 3:
            case 128:
                return "icon_featured_item.png";
            case 20:
            case 130:
                return "icon_featured_sponsor.png";
            case 6:
            case 129:
                return "icon_featured_vendor.png";
            case 8:
            case 9:
            case 10:
            case 11:
                return "icon_featured_social.png";
            case 80:
                return "icon_featured_custom.png";
            default:
                return "";
        }
    }
}
