/*
 * Shows a JSON array read from a file as list rows made of JsonTimelineCell views. setFile parses
 * the whole file into an in-memory Jackson tree, and getCount, getItemViewType and getView all
 * index into that tree. Each row's view type is a bit mask of ShowFlags built from fields of its
 * JSON object. getView reuses a recycled cell only when its stored mask matches; otherwise it
 * builds a new cell and sets image, row and date visibility from the mask, and either way bindJson
 * fills in the cell.
 */
package com.dradetia.hot97summerjam.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import org.codehaus.jackson.JsonParseException;
import com.dradetia.hot97summerjam.config.FlagHelper;
import com.dradetia.hot97summerjam.config.ShowFlags;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.JsonTimelineCell;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

public class JsonFeedAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private Context context;

    private File file;
    private JsonParser parser;
    private MappingJsonFactory jsonFactory;
    /**
     * Null before setFile is called or after a failed parse, which makes getCount return 0.
     */
    private JsonNode tree;

    private int layoutMode;
    private int displayMode;
    private ImageLoader imageLoader;
    private String skinPath;
    private SettingsStore settings;

    public JsonFeedAdapter(Context context, SettingsStore settings, String skinName, int layoutMode, int displayMode) {
        this.context = context;
        this.settings = settings;
        this.inflater = ((Activity) this.context).getLayoutInflater();
        this.jsonFactory = new MappingJsonFactory();

        skinPath = FileUtils.getDir(this.context, "skins", false, true).getPath() + "/" + skinName + "/%1$s";

        this.layoutMode = layoutMode;
        this.displayMode = displayMode;

        // Uses the shared Universal Image Loader instance instead of creating a loader for each
        // adapter.
        imageLoader = ImageLoader.getInstance();
    }


    public void setFile(File file) {
        this.file = file;
        // Parsing runs synchronously on the calling thread.
        parseFile();
    }

    private void parseFile() {
        try {
            parser = jsonFactory.createJsonParser(this.file);
            // nextToken moves the parser onto the first token so that readValueAsTree reads the
            // whole top-level value.
            parser.nextToken();
            tree = parser.readValueAsTree();
            parser.close();
        } catch (JsonParseException e) {
            // On a read or parse error the tree is dropped, so the list shows no rows instead of
            // the previous file's rows.
            tree = null;
            e.printStackTrace();
        } catch (IOException e) {
            tree = null;
            e.printStackTrace();
        }
    }

    public JsonNode getNode(int i) {
        JsonNode jsonNode = null;

        try {
            // Any exception, such as the one from a null tree, is printed and the method returns
            // null.
            jsonNode = tree.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonNode;
    }

    @Override
    public int getCount() {
        // For an array, size is the number of elements, giving one row per element.
        return (tree != null) ? tree.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Rows expose no item or id through these methods; callers use getNode to get a row's
        // JSON.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        int mode = 0;
        try {
            JsonNode node = tree.get(position);

            // The image bit needs ShowImage to be true and either a non-empty ImageList or a
            // non-empty ProfileImageURL.
            if (node.get("ShowImage").getValueAsBoolean()
                    && (node.get("ImageList").size() > 0 || node.get("ProfileImageURL").getValueAsText().length() > 0)) {
                mode |= ShowFlags.ShowImage.getValue();
            }

            if (node.get("Title").getValueAsText().length() > 0) {
                mode |= ShowFlags.ShowTitle.getValue();
            }

            if (node.get("ShowPostDate").getValueAsBoolean()) {
                mode |= ShowFlags.ShowDate.getValue();
            }

            if (node.get("Content").getValueAsText().length() > 0) {
                mode |= ShowFlags.ShowContent.getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mode;
    }

    @Override
    public int getViewTypeCount() {
        // An OR of the flag values is never larger than their sum, so every mask from
        // getItemViewType is below this count.
        int count = 1;

        for (ShowFlags flag : ShowFlags.values()) {
            count += flag.getValue();
        }

        return count + 50;
    }

    @Override
    public View getView(int position, View list_item, ViewGroup viewGroup) {
        int viewMode = getItemViewType(position);

        // If we have a recycle view and it was a different view mode, then
        // do a full regeneration of it
        boolean recreateView = true;
        if (list_item != null) {
            // Recycled views are cast to JsonTimelineCell, the only view type this adapter
            // creates.
            JsonTimelineCell cell = (JsonTimelineCell) list_item;
            if (cell.getStoredAdapterType() == viewMode) {
                recreateView = false;
            }
        }

        if (recreateView) {
            JsonTimelineCell cell = new JsonTimelineCell(context, settings, skinPath);
            cell.initDateView();
            cell.setStoredAdapterType(viewMode);

            if (FlagHelper.hasFlag(viewMode, ShowFlags.ShowImage)) {
                cell.setImageVisibility(View.VISIBLE);
            } else {
                cell.setImageVisibility(View.GONE);
            }

            if (FlagHelper.hasFlag(viewMode, ShowFlags.ShowContent)) {
                cell.setRow2Visibility(View.VISIBLE);
            } else {
                cell.setRow2Visibility(View.GONE);
            }

            // Row 1 carries both the title and the date, so it is shown when either flag is set.
            if (FlagHelper.hasFlag(viewMode, ShowFlags.ShowDate) || FlagHelper.hasFlag(viewMode, ShowFlags.ShowTitle)) {
                cell.setRow1Visibility(View.VISIBLE);
                cell.setDateVisibility(View.VISIBLE);
            } else {
                cell.setRow1Visibility(View.GONE);
                cell.setDateVisibility(View.GONE);
            }

            list_item = cell;
        }

        // getView is only called for positions below getCount, which is 0 when the tree is null,
        // so the tree exists here.
        JsonNode item = tree.get(position);

        ((JsonTimelineCell) list_item).bindJson(item);

        return list_item;
    }
}
