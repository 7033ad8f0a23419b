/*
 * Applies SQL statements carried in an XML document to the app's content provider, driven by SAX.
 * startDocument sends ROLLBACK, and startElement reads the latest version and each updates block's
 * id. Statements are applied only once an id above the stored node has been seen, and each update
 * end tag then sends its text as SQL. Progress is saved per finished block under keyPrefix+DBNode.
 * A complete parse stores the latest version, resets the node and marks success, and the AsyncTask
 * is polled before each statement.
 */
package com.dradetia.hot97summerjam.forecast;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.SettingsStore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateSyncHandler extends DefaultHandler {
    /**
     * Reset at every start tag, but at end tags only while newUpdates is true, so it holds the
     * text of the update element being closed.
     */
    private StringBuilder buffer = null;
    private String dbNodeKey;
    private String versionKey;
    /**
     * Once an updates id above the stored node turns it on, it stays true for the rest of the
     * parse. Only warning and fatalError clear it.
     */
    private boolean newUpdates = false;
    private AsyncTask task;
    private SettingsStore prefs;
    /**
     * Set only in endDocument, so it stays false when parsing ends early by exception.
     */
    private boolean success;
    private int latestVersion;
    private int currentId;

    public UpdateSyncHandler(AsyncTask task, SettingsStore prefs, String keyPrefix) {
        this.task = task;
        this.prefs = prefs;
        this.dbNodeKey = keyPrefix + "DBNode";
        this.versionKey = keyPrefix + "UpdateVersion";
    }

    public boolean isSuccess() { return success; }

    @Override
    public void warning(SAXParseException exception) {
        newUpdates = false;
    }

    @Override
    public void error(SAXParseException exception) {
    }

    @Override
    public void fatalError(SAXParseException exception) {
        newUpdates = false;
    }

    @Override
    public void startDocument() {
        ContentValues values = new ContentValues();
        // sql_uri is formatted with the package name, and the same URI carries the statements and
        // the change notification.
        values.put("sql", "ROLLBACK");

        Context context = EventApplication.getInstance();
        Resources res = context.getResources();

        context.getContentResolver().update(
                Uri.parse(String.format(res.getString(R.string.sql_uri), context.getPackageName())),
                values, null, null);
    }

    @Override
    public void endDocument() {
        // Reached only after a complete parse. The node goes back to -2 so the next run compares
        // ids against the starting value, and observers of the sql URI are notified once.
        SettingsStore.SettingsEditor editor = prefs.newEditor();
        editor.putInt(this.versionKey, this.latestVersion);
        editor.putInt(this.dbNodeKey, -2);
        editor.commit();

        success = true;

        Context context = EventApplication.getInstance();
        Resources res = context.getResources();

        context.getContentResolver().notifyChange(
                Uri.parse(String.format(res.getString(R.string.sql_uri), context.getPackageName())),
                null);
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) {
        buffer = new StringBuilder();

        // latest_version must be an integer, or Integer.parseInt throws and aborts the parse.
        if (localName.equals("response") && atts.getLength() > 0) {
            for (int i = 0; i < atts.getLength(); i++) {
                if (atts.getLocalName(i).equalsIgnoreCase("latest_version")) {
                    latestVersion = Integer.parseInt(atts.getValue(i));
                    break;
                }
            }
        }

        if (localName.equals("updates") && atts.getLength() > 0) {
            for (int i = 0; i < atts.getLength(); i++) {
                if (atts.getLocalName(i).equalsIgnoreCase("id")) {
                    currentId = Integer.parseInt(atts.getValue(i));
                    // Example: with a stored node of 3, an updates block with id 2 leaves
                    // newUpdates unchanged and one with id 5 turns it on. The stored default is
                    // -2, so any id above that counts.
                    if (currentId > prefs.getInt(dbNodeKey, -2)) {
                        newUpdates = true;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void endElement(String namespaceUDL, String localName,
                           String qName) throws CancelledException {
        if (newUpdates) {
            if (localName.equals("updates")) {
                // The node is saved as each updates block closes. If the parse then stops, for
                // example by CancelledException, endDocument is not reached, and the next run
                // skips blocks up to this id.
                SettingsStore.SettingsEditor editor = prefs.newEditor();
                editor.putInt(this.dbNodeKey, currentId);
                editor.commit();
            }
            if (localName.equals("update")) {
                // Cancellation is checked before each statement, so no statement is sent once the
                // task reports cancelled.
                if (task.isCancelled()) {
                    throw new CancelledException();
                }

                Context context = EventApplication.getInstance();

                Resources res = context.getResources();
                ContentValues values = new ContentValues();
                // The whole buffered text, untrimmed, is sent as one SQL string under the key sql.
                values.put("sql", buffer.toString());
                context.getContentResolver().update(
                        Uri.parse(String.format(res.getString(R.string.sql_uri), context.getPackageName())),
                        values, null, null);
            }
            buffer = new StringBuilder();
        }
    }

    public void characters(char ch[], int start, int length) {
        // The Parser will call this method to respond to each
        // chunk of character data.

        String theString = new String(ch, start, length);
        buffer.append(theString);
    }
}
