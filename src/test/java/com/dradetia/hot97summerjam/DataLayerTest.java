/*
 * Checks the data layer against the database that DatabaseHelper installs before each test under
 * Robolectric. It covers menu names read through the content resolver and settings imported into a
 * SettingsStore. It also covers update XML that UpdateSyncHandler turns into SQL and recorded
 * versions, and weather XML that ForecastXmlHandler parses into days. The helpers build provider
 * URIs from string resources and run any SAX handler over an XML string.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler;
import com.dradetia.hot97summerjam.forecast.UpdateSyncHandler;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The content database as the app installs it, read through its provider. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context context;

	@Before
	public void installDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Runs before every test, so each one reads the database as the app installs it.
		new DatabaseHelper(context, EventApplication.getLastCode()).ensureDatabase();
	}

	private Uri uri(int resId, Object... args) {
		// The package name always fills the pattern's first placeholder and the caller's arguments
		// follow: uri(R.string.menuitems_uri, 1) formats with the package name, then 1.
		Object[] all = new Object[args.length + 1];
		all[0] = context.getPackageName();
		System.arraycopy(args, 0, all, 1, args.length);
		return Uri.parse(String.format(context.getString(resId), all));
	}

	private List<String> menuNames() {
		// Projection and sort order come from the app's resources, so the rows arrive in the order
		// the app reads them.
		Cursor c = context.getContentResolver().query(uri(R.string.menuitems_uri, 1),
				context.getResources().getStringArray(R.array.menuitems_projection), null, null,
				context.getString(R.string.menuitems_sort));
		List<String> names = new ArrayList<String>();
		// Relies on a Name column in the projection; getColumnIndex returns -1 when there is none.
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("Name")));
		}
		c.close();
		return names;
	}

	private static void parse(String xml, DefaultHandler handler) throws Exception {
		// A new reader per call, so handlers never share parser state.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void installedDatabaseAnswersThroughTheProvider() {
		assertTrue(context.getDatabasePath("97.sqlite").exists());
		List<String> names = menuNames();
		// The first name by sort order is the row the update tests change through _id 1.
		assertEquals("Schedule", names.get(0));
		assertTrue(names.size() > 5);
	}

	@Test
	public void settingsRowsBecomeTypedSettings() {
		SettingsStore store = SettingsStore.importFromProvider(context, EventApplication.getLastCode());
		assertEquals("http://127.0.0.1:8097/", store.getString("CloudDirectory", null));
		assertEquals(97, store.getInt("ClientEventID", 0));
		// DeviceID is filled with the app's installation id.
		assertEquals(InstallationId.getInstallationId(context), store.getString("DeviceID", null));
		// the store is the one the skin reads back later
		assertEquals(97, SettingsStore.forSkin(context, "97").getInt("clienteventid", 0));
	}

	@Test
	public void updateXmlAppliesItsSqlAndRecordsItsVersion() throws Exception {
		SettingsStore prefs = SettingsStore.forSkin(context, "97");
		// The task is only handed to the handler and never executed; its background method does
		// nothing.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		UpdateSyncHandler handler = new UpdateSyncHandler(task, prefs, "Data");
		// With nothing applied yet in this store, update id 3 runs its statement, and
		// latest_version is the value recorded afterwards.
		parse("<response latest_version=\"7\"><updates id=\"3\">"
				+ "<update>UPDATE MenuItems SET Name = 'Line-up' WHERE _id = 1</update>"
				+ "</updates></response>", handler);
		assertTrue(handler.isSuccess());
		assertEquals("Line-up", menuNames().get(0));
		// Keys are the "Data" prefix given to the handler plus a fixed suffix: DataUpdateVersion
		// here, DataDBNode in the next test.
		assertEquals(7, prefs.getInt("DataUpdateVersion", 0));
	}

	@Test
	public void updatesNotNewerThanTheAppliedNodeAreSkipped() throws Exception {
		SettingsStore prefs = SettingsStore.forSkin(context, "97");
		SettingsStore.SettingsEditor editor = prefs.newEditor();
		// Marks node 5 as applied, so the update with id 4 counts as older and must leave the row
		// alone.
		editor.putInt("DataDBNode", 5);
		editor.commit();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		parse("<response latest_version=\"7\"><updates id=\"4\">"
				+ "<update>UPDATE MenuItems SET Name = 'Old' WHERE _id = 1</update>"
				+ "</updates></response>", new UpdateSyncHandler(task, prefs, "Data"));
		// The name is unchanged, showing the skipped update ran no SQL.
		assertEquals("Schedule", menuNames().get(0));
	}

	@Test
	public void weatherXmlGivesOneDayPerElement() throws Exception {
		ForecastXmlHandler handler = new ForecastXmlHandler();
		// The second day has no location element, so its field stays null rather than carrying
		// over the first day's value.
		parse("<weather><day><instanceID>1</instanceID><date>2030-06-01</date><location>New York</location>"
				+ "<tempHigh>88</tempHigh><summary>Sunny</summary></day>"
				+ "<day><date>2030-06-02</date><summary>Rain</summary></day></weather>", handler);
		assertEquals(2, handler.getDays().size());
		ForecastXmlHandler.Day first = handler.getDays().get(0);
		assertEquals("New York", first.location);
		assertEquals("88", first.tempHigh);
		assertEquals("Sunny", first.summary);
		assertNull(handler.getDays().get(1).location);
	}
}
