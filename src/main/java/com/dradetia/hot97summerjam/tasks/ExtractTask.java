/*
 * Turns a downloaded JSON file into a JavaScript assignment of the form photos = [{ url: "...",
 * caption: "..." }, ...]; and returns it as the title of a FileEntry. buildPhotoList first fills
 * the tree field through parseFile. It then reads each top-level element's first ImageList value
 * and its Content text, escaping both for a quoted JS string. onPostExecute passes the finished
 * entry to the DataCallback through reject.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;

import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.activities.list.DataCallback.FileEntry;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

public class ExtractTask extends AsyncTask<Object, Integer,
        FileEntry
        > {

    DataCallback listener = null;
    private JsonParser parser;
    /**
     * Shared between parseFile and buildPhotoList; it stays null when parsing fails, and an empty
     * list "photos = [];" is produced.
     */
    private JsonNode tree;
    private MappingJsonFactory factory;

    public ExtractTask(DataCallback listener) {
        this.listener = listener;
        factory = new MappingJsonFactory();
    }

    @Override protected FileEntry doInBackground(Object... params) {
        return buildPhotoList(params);
    }

    @Override protected void onPostExecute(FileEntry entry) {
        deliverResult(entry);
    }

    private void parseFile(final File myFile) {
        try {
            parser = factory.createJsonParser(myFile);

            // Moves the parser onto the first token so that readValueAsTree reads the whole
            // top-level value.
            parser.nextToken();
            tree = parser.readValueAsTree();

            parser.close();
        } catch (org.codehaus.jackson.JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing. A null moment then throws inside the loop's try, and that
     * element is skipped.
     */
    private JsonNode getNode(int index) {
        JsonNode node = null;
        try {
            node = tree.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * params[0] is the JSON File and params[1] a Long that is copied into entry.length.
     */
    protected FileEntry buildPhotoList(Object... params) {
        parseFile((File) params[0]);

        // buffer for the photo list script
        StringBuilder photos = new StringBuilder("photos = [");

        int size;

        if (tree != null) {
            // size == number of "moments" in the json
            size = tree.size();
            for (int cnt = 0; cnt < size; cnt++) {
                JsonNode moment = getNode(cnt);
                try {
                    // A moment whose ImageList is missing or empty throws here, before anything is
                    // appended, so it leaves no partial entry.
                    String imageUrl = moment.get("ImageList").get(0).getValueAsText();
                    photos.append("{ url: \"")
                            .append(escapeJsString(String.valueOf(imageUrl)))
                            .append("\", caption: \"");
                    // A moment without Content reads as "" and gets an empty caption.
                    String content = moment.path("Content").getValueAsText();
                    if (!StringUtils.isEmpty(content))
                        photos.append(escapeJsString(content.replace("\n", " ")));
                    photos.append("\" },");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Length 10 is exactly "photos = [", so the trailing comma is removed only when at least
        // one moment was appended.
        if (photos.length() > 10)
            photos.deleteCharAt(photos.length() - 1);
        photos.append("];");

        FileEntry entry = new FileEntry();
        entry.title = photos.toString();
        entry.length = (Long) params[1];
        return entry;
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

    @Override protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    protected void reportProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override protected void onCancelled() {
		super.onCancelled();
	}

    /**
     * Passes the entry to listener.reject whenever onPostExecute runs, even when no moments were
     * found.
     */
    protected void deliverResult(FileEntry entry) {
        if (listener != null) {
            listener.reject(entry);
        }
        super.onPostExecute(entry);
    }
}
