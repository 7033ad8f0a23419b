/*
 * Drives the app under Robolectric from its launcher to the map screen, then checks what the map
 * activity writes into its web view and its content provider. home() runs the app to the home
 * menu, and the splash installs the map package on the way. openFromHome() taps the Map row, and
 * start() builds whichever activity was started and lets queued work settle. prompt() stands in
 * for the page's script by calling the chrome client's onJsPrompt, script() reads a named value
 * back out of the last HTML loaded, and column() reads provider rows. Tests that reopen the map
 * rely on the database keeping what an earlier prompt changed.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.ListView;

import com.dradetia.hot97summerjam._custom.CustomMapActivity;
import com.dradetia.hot97summerjam.activities.MapActivity;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.receivers.LocationChangedReceiver;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.SeedMapView;
import com.dradetia.hot97summerjam.views.SeedWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The map: the bundled map package installed at the start, the map screen opened from the home
 * menu, the page's calls into the app (layers, pins, search, actions) and what the app hands the
 * page, and the location re-broadcasts. The page's own script does not run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Application context shared by the helpers for content resolver queries and broadcasts, so
	 * every test reads and writes the same provider.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the app from its launcher to the home menu (the splash installs the map package). */
	private Activity home() throws Exception {
		return new AppRunner().run(AppRunner.launcherIntent(), 3, false);
	}

	private MapActivity start(Intent intent) throws Exception {
		// The class is resolved by name from the intent's component, so the home menu's
		// CustomMapActivity is built rather than the base class; asSubclass throws if the named
		// class is not a MapActivity. setup() runs create, start and resume, and visible()
		// attaches the window so the web view exists before the page is read.
		MapActivity map = (MapActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MapActivity.class), intent).setup().visible().get();
		// Gives posted work time to run, so the page's HTML has been loaded before a test calls
		// getLastLoadDataWithBaseURL.
		AppRunner.settle(100);
		return map;
	}

	/** Opens the map the way the home menu's Map item does. */
	private MapActivity openFromHome() throws Exception {
		Activity home = home();
		ListView menu = (ListView) home.findViewById(android.R.id.list);
		// Every row is scanned and each row named Map is clicked, but only the next started intent
		// is used below.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) menu.getAdapter().getItem(i);
			if ("Map".equals(row.getString(row.getColumnIndex("Name")))) {
				shadowOf(menu).performItemClick(i);
			}
		}
		// If no Map row was found, getNextStartedActivity gives null and start fails on
		// getComponent.
		return start(shadowOf(home).getNextStartedActivity());
	}

	private static ShadowWebView page(MapActivity map) {
		// Cast to the platform WebView so shadowOf returns a ShadowWebView with its recorded loads
		// and chrome client.
		return shadowOf((android.webkit.WebView) map.mapView.getWebView());
	}

	/** A call the page makes through prompt(). */
	private static void prompt(MapActivity map, String command) {
		// One-element array because the anonymous receiver can only capture a final local; it
		// records that the app completed the prompt result.
		final boolean[] confirmed = { false };
		SeedWebView web = map.mapView.getWebView();
		// The page's script never runs here, so the command is delivered as the message of a
		// prompt, with empty URL and default value.
		page(map).getWebChromeClient().onJsPrompt(web, "", command, "", new JsPromptResult(new android.webkit.JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(android.webkit.JsResult result) {
				confirmed[0] = true;
			}
		}));
		// Every command, debug lines included, must be answered; an unanswered JavaScript prompt
		// leaves the page's script waiting.
		assertTrue(confirmed[0]);
	}

	/** The value of name in the script block the app puts into the page. */
	private static String script(MapActivity map, String name) {
		String html = page(map).getLastLoadDataWithBaseURL().data;
		// The value starts after the name and the four characters of " = '"; for "layersJSON" it
		// starts right after "layersJSON = '".
		int start = html.indexOf(name + " = '") + name.length() + 4;
		// The value ends at the first "';" after its start, so the first quote-semicolon pair
		// closes it.
		return html.substring(start, html.indexOf("';", start));
	}

	private List<String> column(String uri, String column) {
		// The uri is a format whose %s becomes the package name. Ordering by _id fixes the list
		// order, which tests compare as strings such as "[1, 0, 0]".
		Cursor c = context.getContentResolver().query(Uri.parse(String.format(uri, context.getPackageName())), null, null, null, "_id");
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return values;
	}

	@Test
	public void theHomeMenuOpensTheInstalledMapWithItsLayersAndAnnotations() throws Exception {
		MapActivity map = openFromHome();
		// The home menu's Map row starts the custom subclass, not MapActivity itself.
		assertTrue(map instanceof CustomMapActivity);
		// Without the location grant the map asks for it, for the page's "Me".
		assertTrue(Arrays.asList(shadowOf(map).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		File dir = FileUtils.getDir(context, "maps", "festival", true, false);
		// The marker file and the first tile show that the bundled package was unpacked into
		// maps/festival during the splash.
		assertTrue(new File(dir, ".festival_completed").exists());
		assertTrue(new File(dir, "tiles/0/0_0.png").exists());

		ShadowWebView.LoadDataWithBaseURL loaded = page(map).getLastLoadDataWithBaseURL();
		// The base URL is the package directory, so relative paths in the page, such as
		// tiles/0/0_0.png, load from the installed files.
		assertEquals("file:///" + dir.getPath() + "/", loaded.baseUrl);
		assertFalse(loaded.data.contains("%%nativeReplaceBlock%%"));
		assertTrue(loaded.data.contains("prompt(command)"));

		// Config strings reach the page URL-encoded, as in "Festival%20Grounds", and switches such
		// as searchButton are 0 or 1 integers.
		JSONObject config = new JSONObject(script(map, "mapConfigJSON"));
		assertEquals("Festival%20Grounds", config.getString("name"));
		assertEquals(1, config.getInt("initialZoom"));
		assertEquals(1, config.getInt("searchButton"));
		JSONArray layers = new JSONArray(script(map, "layersJSON"));
		assertEquals(3, layers.length());
		assertEquals("Food%20%26%20Drink", layers.getJSONObject(1).getString("name"));
		// Layers keep their order; the third starts hidden, with visible 0.
		assertEquals(0, layers.getJSONObject(2).getInt("visible"));
		JSONObject mainStage = layers.getJSONObject(0).getJSONArray("annotations").getJSONObject(0);
		assertEquals("Main%20Stage", mainStage.getString("name"));
		assertEquals(1, mainStage.getInt("action"));
		assertEquals("http%3A%2F%2F127.0.0.1%3A8097%2Fguide.html", layers.getJSONObject(2).getJSONArray("annotations").getJSONObject(1).getString("filter"));
		// The page's debug lines are answered too, so its script goes on.
		prompt(map, "debug map ready");
	}

	@Test
	public void aMapScreenBuiltAgainAfterATurnShowsTheMap() throws Exception {
		MapActivity map = openFromHome();
		Bundle state = new Bundle();
		// The first instance is only used to save its state and then destroyed, as on a
		// configuration change.
		Robolectric.buildActivity(map.getClass(), map.getIntent()).setup().saveInstanceState(state).pause().stop().destroy();
		// The second instance is created from the saved bundle; exactly one child in the container
		// shows that restoring does not add a second map.
		MapActivity turned = Robolectric.buildActivity(map.getClass(), map.getIntent()).setup(state).get();
		assertNotNull(turned.mapView);
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.map_fragment_container)).getChildCount());
	}

	@Test
	public void withTheLocationGrantTheMapOpensWithoutAsking() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the permission granted beforehand, no permission request is recorded.
		assertNull(shadowOf(openFromHome()).getLastRequestedPermission());
	}

	@Test
	public void aLayerHiddenAndShownByThePageIsKeptForTheNextOpening() throws Exception {
		MapActivity map = openFromHome();
		// Layer numbers in commands count from 1: hideLayer/1 hides the first layer and
		// showLayer/3 shows the third, which starts hidden. The stored Hidden column then reads
		// [1, 0, 0].
		prompt(map, "hideLayer/1");
		prompt(map, "showLayer/3");
		assertEquals("[1, 0, 0]", column("content://%s/maplayers/1", "Hidden").toString());

		MapActivity again = start(map.getIntent());
		JSONArray layers = new JSONArray(script(again, "layersJSON"));
		// A fresh map screen reads the stored flags, so the first layer is now invisible and the
		// third visible.
		assertEquals(0, layers.getJSONObject(0).getInt("visible"));
		assertEquals(1, layers.getJSONObject(2).getInt("visible"));
	}

	@Test
	public void aPinIsAddedMovedAndDeleted() throws Exception {
		MapActivity map = openFromHome();
		// The pin name arrives URL-encoded in the command and is stored decoded as "My Tent".
		// moveFlag replaces both coordinates, and the stored longitude reads -73.999 without the
		// trailing zeros.
		prompt(map, "addFlag/1/My%20Tent/40.750000/-74.001000");
		prompt(map, "moveFlag/1/40.749000/-73.999000");
		assertEquals("[My Tent]", column("content://%s/mappins/1", "Name").toString());
		assertEquals("[-73.999]", column("content://%s/mappins/1", "Longitude").toString());

		MapActivity again = start(map.getIntent());
		// On reopening, the stored pin is handed back to the page in flagsJSON with its name
		// re-encoded.
		JSONObject pin = new JSONArray(script(again, "flagsJSON")).getJSONObject(0);
		assertEquals(1, pin.getInt("id"));
		assertEquals("My%20Tent", pin.getString("name"));
		assertEquals(40.749, pin.getDouble("lat"), 1e-9);

		prompt(again, "removeFlag/1");
		assertTrue(column("content://%s/mappins/1", "Name").isEmpty());
	}

	@Test
	public void aSearchHandsThePageTheMatchingAnnotations() throws Exception {
		MapActivity map = openFromHome();
		// The answer goes back by loading a javascript: URL that calls NativeSearchComplete with a
		// JSON array of annotation ids. "stage" in lower case matches two annotations (ids 1 and
		// 2), and a term with no match gives [].
		prompt(map, "search/Info%20Booth");
		assertEquals("javascript:NativeSearchComplete('[5]')", page(map).getLastLoadedUrl());
		prompt(map, "search/stage");
		assertEquals("javascript:NativeSearchComplete('[1,2]')", page(map).getLastLoadedUrl());
		prompt(map, "search/Parking");
		assertEquals("javascript:NativeSearchComplete('[]')", page(map).getLastLoadedUrl());
	}

	@Test
	public void locationUpdatesAndADisabledProviderAreBroadcastAgain() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.75);
		location.setLongitude(-74.0);
		// as the location manager's pending intent delivers them, to the receiver by name
		Intent update = new Intent().setClass(context, LocationChangedReceiver.class);
		context.sendBroadcast(new Intent(update).putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
		context.sendBroadcast(new Intent(update).putExtra(LocationManager.KEY_PROVIDER_ENABLED, true));
		context.sendBroadcast(new Intent(update).putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
		// Broadcasts are delivered on the main looper, so it is idled before the sent intents are
		// inspected.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The receiver's re-broadcasts carry no component, which separates them from the three
			// addressed intents sent above.
			if (intent.getComponent() == null) {
				sent.add(intent);
			}
		}
		// Only two are re-sent: the location and the disabled provider. The enabled-provider
		// broadcast produces nothing.
		assertEquals(2, sent.size());
		assertEquals("com.dradetia.intent.LOCATION_RECEIVED", sent.get(0).getAction());
		assertEquals(-74.0, ((Location) sent.get(0).getParcelableExtra("com.dradetia.intent.extras.LOCATION")).getLongitude(), 0);
		assertEquals("com.dradetia.intent.PROVIDER_DISABLED", sent.get(1).getAction());
	}

	@Test
	public void theMapContentUriCentresOnItsAnnotation() throws Exception {
		Activity home = home();
		// Action number 14 in the content URI opens a map; its json names the map file and the
		// annotation to centre on.
		ActionDispatcher.dispatch(home, home, SettingsStore.forSelectedSkin(home), ((FragmentActivity) home).getSupportFragmentManager(), "Map",
				"content://com.dradetia.hot97summerjam/14?json={\"filename\":\"festival\",\"annotationId\":\"3\"}");
		MapActivity map = start(shadowOf(home).getNextStartedActivity());

		JSONObject config = new JSONObject(script(map, "mapConfigJSON"));
		// Centring on annotation 3 pans to its name, uses zoom 3 instead of the home menu's 1 and
		// turns off the pin button.
		assertEquals("Food%20Court", config.getString("panToName"));
		assertEquals(3, config.getInt("initialZoom"));
		assertEquals(0, config.getInt("flagButton"));
		JSONArray layers = new JSONArray(script(map, "layersJSON"));
		// In this mode the hidden third layer is shown, the first layer carries no annotations,
		// and the target annotation has action -1. No pins are handed to the page.
		assertEquals(1, layers.getJSONObject(2).getInt("visible"));
		assertEquals(0, layers.getJSONObject(0).getJSONArray("annotations").length());
		JSONObject foodCourt = layers.getJSONObject(1).getJSONArray("annotations").getJSONObject(0);
		assertEquals(3, foodCourt.getInt("id"));
		assertEquals(-1, foodCourt.getInt("action"));
		assertEquals("[]", script(map, "flagsJSON"));
	}

	@Test
	public void anInlineMapOpensTheMapScreenOnItsPlace() throws Exception {
		Activity home = home();
		SeedMapView inline = new SeedMapView(home, SettingsStore.forSelectedSkin(home), ((FragmentActivity) home).getSupportFragmentManager(), "festival", "Main Stage", true);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP touch on the inline map's web view is enough to start the full map
		// screen.
		inline.getWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
		// The location name travels as a plain extra; the page later receives it URL-encoded as
		// panToName.
		assertEquals("Main Stage", opened.getStringExtra("com.dradetia.locationName"));

		MapActivity map = start(opened);
		assertEquals("Main%20Stage", new JSONObject(script(map, "mapConfigJSON")).getString("panToName"));
	}

	@Test
	public void annotationActionsOpenTheirScreensAndABadIdIsRefused() throws Exception {
		// The permission is granted first, so the map opens without asking before the actions are
		// checked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapActivity map = openFromHome();
		// "action/<type>/<value>": type 1 with value 1 opens the data list for parent 1, and type
		// 8 opens the decoded URL in a view intent.
		prompt(map, "action/1/1");
		Intent events = shadowOf(map).getNextStartedActivity();
		assertTrue(events.getComponent().getClassName().endsWith(".DataListActivity"));
		assertEquals(1, events.getIntExtra("com.dradetia.parentId", -1));
		prompt(map, "action/8/http%3A%2F%2F127.0.0.1%3A8097%2Fguide.html");
		Intent web = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8097/guide.html", web.getDataString());

		// Type 2 with a non-numeric value starts nothing and shows the crash toast instead.
		prompt(map, "action/2/none");
		assertNull(shadowOf(map).getNextStartedActivity());
		assertEquals(context.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMapThatIsNotInstalledIsReportedUnavailable() throws Exception {
		home();
		// The map row is added to the database but no package is installed for it, so opening it
		// shows the unavailable message in the dialog tagged "dialog".
		StartTest.sql("INSERT INTO Maps (Name, FileName, MapType) VALUES ('Harbour', 'harbour', 1)");
		Intent intent = new Intent().setClassName(context, CustomMapActivity.class.getName()).putExtra("com.dradetia.map", "harbour");
		MapActivity map = start(intent);
		MessageDialog dialog = (MessageDialog) ((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.getArguments().getString("message").startsWith("This map is currently unavailab"));
	}
}
