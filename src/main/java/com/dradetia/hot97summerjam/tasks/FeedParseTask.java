/*
 * Downloads a list of feeds and merges their stories into one JavaScript photo-list string, which
 * doInBackground returns. For each Feed with a non-empty subtitle, the subtitle is used as the
 * URL. An unpinned feed's response is parsed as XML by StoryFeedHandler; a pinned feed's response
 * is read as a JSON object whose "data" array supplies the stories. buildPhotoHtml then writes one
 * { url, caption } entry per story, using its image URL and author. An exception anywhere except
 * the XML parse step ends the run and returns null.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.forecast.StoryFeedHandler;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.models.Story;
import com.dradetia.hot97summerjam.net.HttpHelper;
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

public class FeedParseTask extends AsyncTask<Object, Vector<Story>, String> {

    private boolean fullParse = true;

    /**
     * Feeds are fetched one after another on the background thread, and stories keep feed order
     * and then each feed's own order.
     */
    protected String fetchFeeds(Feed... params) {

        Vector<Story> all = new Vector<Story>();

        try {
            for (int i = 0; i < params.length; i++) {
                Feed feed = params[i];
                // A feed with an empty subtitle is skipped; a null subtitle throws, and the whole
                // run returns null.
                if (feed.getSubtitle().length() > 0) {
                    String requestedURL = feed.getSubtitle().trim();
                    HttpHelper agent = new HttpHelper();
                    Bundle result = agent.getBundle("" + requestedURL, null, null, null);

                    // A response other than 200 is skipped, and the remaining feeds still load.
                    if (result.getInt("STATUSCODE") == 200) {
                        if (!feed.isPinned()) {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();

                            XMLReader xr = sp.getXMLReader();
                            // keep downloaded feeds from pulling in external entities
                            try {
                                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException e) {
                                // the parser does not support these features
                            }

                            StoryFeedHandler handler = new StoryFeedHandler(feed.getFeedId(), feed.getSubtitle());
                            if (!fullParse) {
                                handler.disableHtmlStripping();
                            }
                            xr.setContentHandler(handler);

                            StringReader in = new StringReader(result.getString("RESPONSE").trim());
                            InputSource is = new InputSource(in);

                            // A malformed XML feed is caught here, so only that feed's stories are
                            // lost.
                            try {
                                xr.parse(is);

                                Vector<Story> stories = handler.getStories();
                                // getStories may return null, and this check keeps addAll from
                                // throwing.
                                if (stories != null) all.addAll(stories);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // parse JSON feed
                            JSONTokener jtok = new JSONTokener(result.getString("RESPONSE").trim());
                            // The response must be a JSON object with a "data" array; any other
                            // shape fails the cast or the lookup and makes fetchFeeds return null.
                            JSONArray fbListing = ((JSONObject) jtok.nextValue()).getJSONArray("data");
                            if (fbListing.length() > 0) {
                                Vector<Story> stories = new Vector<Story>();
                                for (int j = 0; j < fbListing.length(); j++) {
                                    JSONObject fromId = ((JSONObject) fbListing.get(j)).getJSONObject("from");
                                    // An empty image URL keeps every item. Otherwise only items
                                    // whose from.id equals it, ignoring case, are kept. An item
                                    // without a "from" object throws and ends the run.
                                    if (StringUtils.isEmpty(feed.getImageUrl()) || fromId.getString("id").equalsIgnoreCase(feed.getImageUrl())) {
                                        Story story = new Story();
                                        // optString yields "" for a missing key, so an absent
                                        // field becomes an empty string rather than an error.
                                        story.setAuthor(((JSONObject) fbListing.get(j)).optString("name"));
                                        story.setBody(((JSONObject) fbListing.get(j)).optString("message"));
                                        story.setTimestamp(((JSONObject) fbListing.get(j)).optString("created_time"));
                                        story.setLink(((JSONObject) fbListing.get(j)).optString("link"));
                                        story.setImageUrl(((JSONObject) fbListing.get(j)).optString("picture"));
                                        story.setStoryId(feed.getFeedId());
                                        stories.add(story);
                                    }
                                }
                                all.addAll(stories);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return buildPhotoHtml(all);
    }

    /**
     * An empty vector gives "photos = [];". A null image URL is written as the text "null" by
     * String.valueOf, and the caption is the author with newlines turned into spaces.
     */
    protected String buildPhotoHtml(Vector<Story> stories) {
        // buffer for the photo list script
        StringBuilder photos = new StringBuilder("photos = [");

        Story story;
        for (int cnt = 0; cnt < stories.size(); cnt++) {
            story = stories.get(cnt);
            photos.append("{ url: \"")
                    .append(escapeJsString(String.valueOf(story.getImageUrl())))
                    .append("\", caption: \"");
            String content = story.getAuthor();
            if (!StringUtils.isEmpty(content))
                photos.append(escapeJsString(content.replace("\n", " ")));
            photos.append("\" },");
        }

        // 10 is the length of "photos = [", so the trailing comma is removed only when at least
        // one story was written.
        if (photos.length() > 10)
            photos.deleteCharAt(photos.length() - 1);
        photos.append("];");

        return photos.toString();
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override protected String doInBackground(Object... params) {
        // The cast needs a Feed[] passed to execute; separate arguments arrive as an Object[] and
        // throw.
        return fetchFeeds((Feed[]) params);
    }
}
