/*
 * Displays one list row per bundle record from a cursor: newView inflates the cell layout and
 * caches its image view in an ImageHolder, and bindView fills that holder from the current row.
 * The image is hidden when the row's Image column is empty and otherwise loaded through an
 * ImageLoader built for the skin. Each bind also sets a fresh background drawable that takes its
 * normal and pressed images from the skin's folder, at the width and height given to the
 * constructor. The context passed in must be an Activity, because newView casts it to get the
 * layout inflater.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.ImageOrColorDrawable;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ImageHolder;

public class BundleCellAdapter extends CursorAdapter {
    private String m_Images;

    private String m_Skin;

    private int m_backgroundWidth;
    private int m_backgroundHeight;
    private ImageLoader imageLoader;

    public BundleCellAdapter(Context context, Cursor cursor, String skin, int backgroundWidth, int backgroundHeight) {
        super(context, cursor, 0);
        m_Skin = skin;
        // Builds a String.format pattern for the skin folder: the skins directory, then "/", the
        // skin name and "/%1$s", where %1$s takes a file name. For a skin "dark" it ends in
        // ".../dark/%1$s".
        m_Images = new StringBuilder(FileUtils.getDir(context, "skins", false).getPath()).append("/").append(m_Skin).append("/%1$s").toString();
        this.m_backgroundWidth = backgroundWidth;
        this.m_backgroundHeight = backgroundHeight;

		imageLoader = new ImageLoader(context, skin, false);
    }

    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageHolder vh = (ImageHolder) view.getTag();
        
        // Rows whose layout lacks the bundle image view skip image handling but still get the
        // background below.
        if(vh.imageView!=null) {

            String imageFile = cursor.getString(cursor.getColumnIndex("Image"));
            // GONE rather than INVISIBLE, so a row with no image takes no space for it; recycled
            // rows are set VISIBLE again in the else branch.
            if(StringUtils.isEmpty(imageFile)) vh.imageView.setVisibility(View.GONE);
            else {
            	vh.imageView.setVisibility(View.VISIBLE);
            	
				imageLoader.displayImage(imageFile, vh.imageView, "",
										 null, 304, 101);
            }
        }

        // A new drawable is made on every bind, so recycled rows always match the current skin
        // images and size.
        view.setBackgroundDrawable(
        		new ImageOrColorDrawable(context, 
        				m_Images, "list_cellback.png", 
        				"list_cellback_pressed.png", 
        				m_backgroundWidth, m_backgroundHeight));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        // Inflated with no parent, so the layout's root layout parameters are not applied here.
        View view = inflater.inflate(R.layout.cell_bundle_list, null);
	
		ImageHolder holder = new ImageHolder();
		holder.imageView = (ImageView)view.findViewById(R.id.bundle_image);
		view.setTag(holder);

        return view;
    }

}
