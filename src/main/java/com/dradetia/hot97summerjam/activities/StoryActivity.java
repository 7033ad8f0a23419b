/*
 * Turns a stored story row into the JSON object StoryDetailActivity displays. The object goes into
 * the launching intent so that it is there by the time the parent's onCreate runs.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dradetia.hot97summerjam.R;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The story reader for a story of the feed lists (FeedsFragment's tap, the "com.dradetia.id"
 * extra): the stored story is handed to StoryDetailActivity as the story object it shows (title,
 * image, feed name as author, date, content and link).
 */
public class StoryActivity extends StoryDetailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		// Only on first creation and only when the caller sent no object, so a rebuild or a
		// ready-made object skips the query.
		if (savedInstanceState == null && !extras.containsKey("com.dradetia.json_object")) {
			getIntent().putExtra("com.dradetia.json_object", loadStory(extras.getLong("com.dradetia.id"),
					extras.getBoolean("com.dradetia.showImage", true)));
		}
		super.onCreate(savedInstanceState);
	}

	protected String loadStory(long id, boolean showImage) {
		Resources res = getResources();
		ObjectNode story = new ObjectMapper().createObjectNode();
		Cursor c = getContentResolver().query(Uri.parse(String.format(res.getString(R.string.story_uri), getPackageName(), id)),
				res.getStringArray(R.array.stories_projection), null, null, null);
		// A missing row leaves the object empty, "{}".
		if (c != null && c.moveToFirst()) {
			String image = c.getString(c.getColumnIndex("Image"));
			story.put("Title", c.getString(c.getColumnIndex("Title")));
			story.put("Content", c.getString(c.getColumnIndex("Description")));
			story.put("ProfileUserName", c.getString(c.getColumnIndex("Name")));
			story.put("CreationDate", c.getLong(c.getColumnIndex("PubDate")));
			// The image shows only when the extra allows it and the row has a non-empty image.
			story.put("ShowImage", showImage && image != null && image.length() > 0);
			// Both lists always get one element; a null image is stored as an empty string.
			story.putArray("ImageList").add(image == null ? "" : image);
			story.putArray("LinkList").add(c.getString(c.getColumnIndex("Link")));
		}
		if (c != null) {
			c.close();
		}
		return story.toString();
	}
}
