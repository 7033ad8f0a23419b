/*
 * Turns an annotation id from the launching intent into that annotation's name before the map
 * screen builds itself. It walks the content provider three levels deep: the map row found by file
 * name, then each layer of that map, then the row with that id in the layer. The name is written
 * back into the same intent, so MapActivity finds it where a detail page would have put it.
 */
package com.dradetia.hot97summerjam._custom;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.MapActivity;

/**
 * The map screen as the home menu and the dispatcher start it, by name, with the map's file name
 * in "com.dradetia.map". The dispatcher's "com.dradetia.annotation" (an annotation id, may be
 * empty) centres the map on that annotation: it is handed on by name as "com.dradetia.locationName",
 * the way a detail page's map opens MapActivity.
 */
public class CustomMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String annotation = getIntent().getStringExtra("com.dradetia.annotation");
		// The lookup runs only when an id is given and no name came with the intent, so a name
		// that is already present is never replaced. When the lookup finds nothing, the extra is
		// set to null.
		if (!TextUtils.isEmpty(annotation) && getIntent().getStringExtra("com.dradetia.locationName") == null) {
			getIntent().putExtra("com.dradetia.locationName", findAnnotationName(getIntent().getStringExtra("com.dradetia.map"), annotation));
		}
		// The extra is written before super.onCreate, so it is already in the intent for anything
		// the parent reads during creation.
		super.onCreate(savedInstanceState);
	}

	/** The name of the map's annotation with the given id, or null. */
	private String findAnnotationName(String mapName, String annotationId) {
		Resources resources = getResources();
		String name = null;
		Cursor map = getContentResolver().query(Uri.parse(String.format(resources.getString(R.string.tiled_map_uri), getPackageName(), mapName)), resources.getStringArray(R.array.tiled_map_projection), null, null, null);
		try {
			// With no map row of that name the method returns null without querying layers, and
			// the finally below still closes the map cursor if it exists.
			if (map == null || !map.moveToFirst()) {
				return null;
			}
			// The layers query is built from the package name and the _id of the first map row, so
			// a second row with the same map name is ignored.
			Cursor layers = getContentResolver().query(Uri.parse(String.format(resources.getString(R.string.tiled_map_layers_uri), getPackageName(), map.getInt(map.getColumnIndex("_id")))), resources.getStringArray(R.array.tiled_map_layers_projection), null, null, null);
			try {
				// The loop stops at the first layer that has a row with the id. If two layers
				// share the id, the layer that comes earlier in cursor order wins.
				while (name == null && layers.moveToNext()) {
					// The id is bound as a selection argument, not put into the clause itself.
					Cursor annotations = getContentResolver().query(Uri.parse(String.format(resources.getString(R.string.tiled_map_annotations_uri), getPackageName(), layers.getInt(layers.getColumnIndex("_id")))), resources.getStringArray(R.array.tiled_map_annotations_projection), "_id = ?", new String[] { annotationId }, null);
					try {
						if (annotations.moveToFirst()) {
							name = annotations.getString(annotations.getColumnIndex("Name"));
						}
					}
					finally {
						// Each layer's annotation cursor is closed before the next layer is
						// queried, so at most three cursors are open at once.
						annotations.close();
					}
				}
			}
			finally {
				layers.close();
			}
		}
		finally {
			if (map != null) {
				map.close();
			}
		}
		return name;
	}
}
