/*
 * Fetches each feed's source, whose URL is held in the feed's subtitle, and turns the response
 * into Story objects. Unpinned feeds are parsed as XML through StoryFeedHandler, and pinned feeds
 * as JSON with a "data" array filtered by author id. Every story is collected before anything is
 * written, so an exception while fetching returns false and leaves the provider untouched. The
 * write phase then replaces each feed's stored stories and stops early if the task is cancelled.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.forecast.StoryFeedHandler;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.models.Story;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Fetches feed stories and stores them in the content provider.
 */
public class FeedFetchTask extends AsyncTask<Feed, Integer, Boolean>{

    @Override
    protected Boolean doInBackground(Feed...feeds) {
        Vector<Story> stories = new Vector<Story>();
        try {
            for(int i = 0; i < feeds.length; i ++) {
                Feed feed = feeds[i];

                // Feeds with an empty subtitle are skipped; a null subtitle throws and fails the
                // whole run.
                if(feed.getSubtitle().length() > 0) {
                    String site = feed.getSubtitle().trim();
                    HttpHelper cache = new HttpHelper();
                    // The Bundle carries STATUSCODE and RESPONSE; feeds answering with anything
                    // other than 200 add no stories.
                    Bundle result = cache.getBundle("" + site, null, null, null);

                    if(result.getInt("STATUSCODE") == 200) {
                        // Unpinned feeds are read as XML and pinned feeds as JSON.
                        if(!feed.isPinned()) {
                            SAXParserFactory factory = SAXParserFactory.newInstance();

                            SAXParser parser = factory.newSAXParser();
                            XMLReader reader = parser.getXMLReader();

                            // Keep the parser from resolving external entities
                            try {
                                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch(SAXException e) {
                                // the parser does not support these features
                            }

                            StoryFeedHandler handler = new StoryFeedHandler(feed.getFeedId(), feed.getSubtitle());
                            reader.setContentHandler(handler);

                            StringReader str = new StringReader(result.getString("RESPONSE").trim());
                            InputSource is = new InputSource(str);

                            // A parse error in one XML feed is only printed, so that feed adds no
                            // stories while the other feeds go on.
                            try {
                                reader.parse(is);
                                Vector<Story> vectorStories = handler.getStories();
                                if(vectorStories!=null){
                                    stories.addAll(vectorStories);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            JSONObject jObject = null;
                            JSONArray array = null;

                            // A response that is not a JSON object throws ClassCastException here,
                            // and the run returns false.
                            jObject = (JSONObject)new JSONTokener(result.getString("RESPONSE").trim()).nextValue();
                            array = jObject.getJSONArray("data");


                            if(array.length() > 0) {
                                Vector<Story> tempStory = new Vector<Story>();
                                for(int j=0; j < array.length(); j++) {
                                    JSONObject object = (JSONObject)array.get(j);
                                    JSONObject jsonParse = object.getJSONObject("from");

                                    // if no id is specified, posts from any author are accepted
                                    if(StringUtils.isEmpty(feed.getImageUrl()) || jsonParse.getString("id").equalsIgnoreCase(feed.getImageUrl())) {
                                        Story story = new Story();
                                        story.setAuthor(((JSONObject)array.get(j)).optString("name"));
                                        story.setBody(((JSONObject)array.get(j)).optString("message"));
                                        story.setTimestamp(((JSONObject)array.get(j)).optString("created_time"));
                                        story.setLink(((JSONObject)array.get(j)).optString("link"));
                                        story.setImageUrl(((JSONObject)array.get(j)).optString("picture"));
                                        // Setting the story id to the feed id is what groups JSON
                                        // stories by feed in the write loop.
                                        story.setStoryId(feed.getFeedId());
                                        tempStory.add(story);
                                    }
                                }
                                stories.addAll(tempStory);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Context context = EventApplication.getInstance();
        Resources res = context.getResources();
        long currentFeedId = -1;

        // Cancellation is checked before each story, so a cancel leaves a partial write and the
        // method still returns true.
        for(int i=0; i < stories.size() && !isCancelled(); i++) {
            Story story = stories.elementAt(i);

            // Stories are appended feed by feed, so each feed's old rows are deleted once, just
            // before its first new story. A feed that produced no stories keeps its old rows.
            if(story.getStoryId() != currentFeedId) {
                currentFeedId = story.getStoryId();
                // story_uri is formatted with 0 as the id and is used for both the delete and the
                // insert.
                Uri removeStories = Uri.parse(String.format(res.getString(R.string.story_uri), context.getPackageName(), 0));
                context.getContentResolver().delete(removeStories, "FeedID = " + currentFeedId, null);
            }

            ContentValues values = new ContentValues();
            values.put("FeedID", story.getStoryId());
            // Strips anything between < and >, so "<b>Name</b>" becomes "Name".
            values.put("Title", story.getAuthor().replaceAll("\\<.*?>",""));
            values.put("Description", story.getBody());
            values.put("Link", story.getLink());
            values.put("PubDate", story.getTimestamp());
            values.put("Image", story.getImageUrl());
            values.put("Source", "");

            try {
                Uri insertStories = Uri.parse(String.format(res.getString(R.string.story_uri), context.getPackageName(), 0));
                context.getContentResolver().insert(insertStories, values);
            } catch (SQLException e) {
                // A failed insert is logged and skipped, and the loop goes on.
                Log.e("SQL Error", "Failed to insert story, possible duplicate?");
            }
        }
        return true;
    }
}
