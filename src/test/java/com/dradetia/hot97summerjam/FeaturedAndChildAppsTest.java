/*
 * Serves a child app's archive from a local content server and checks the featured list and the
 * child-app flows that download a skin and restart into it. startServer builds a fresh copy for
 * each test: it copies the bundled database under the child's name, rewrites its settings, zips it
 * with the child's skin files at the archive path the app requests, and serves the folder on a
 * free port. The @After method stops the server. Tests tap home menu or child-list entries and
 * wait for the restart into SubMainActivity with the child skin selected. They also cover a screen
 * left mid-download, a failed download, a missing skin code, and ArchiveDownloadTask run directly.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dradetia.hot97summerjam.activities.ChildAppListActivity;
import com.dradetia.hot97summerjam.activities.FeaturedListActivity;
import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.SubMainActivity;
import com.dradetia.hot97summerjam.activities.TimelineActivity;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.fragments.ChildAppListFragment;
import com.dradetia.hot97summerjam.fragments.MainMenuFragment;
import com.dradetia.hot97summerjam.tasks.ArchiveDownloadTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ContentServer;

/** The featured list, and child apps: their list, the download of their skin, the restart with it. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedAndChildAppsTest {
	/**
	 * Gives each test a fresh folder for the child database file and the server root, removed
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by startServer. A test that stops the server itself clears it, so stopServer does not
	 * stop it a second time.
	 */
	private ContentServer server;

	/**
	 * Serves the child app's archive, Skins/9701_android_mdpi.zip, on a free port and points the
	 * content server setting at it. The archive holds the child's skin files and its content
	 * database, db9701.sqlite (the bundled database under the child's name); the child app list
	 * shows the app's picture from Images/.
	 */
	private String startServer() throws Exception {
		int port = HomeMenu.freePort();
		String cloud = "http://127.0.0.1:" + port + "/";
		// Points the parent app's CloudDirectory setting at this server, so the child download is
		// requested here.
		StartTest.sql("UPDATE Settings SET Value = '" + cloud + "' WHERE Name = 'CloudDirectory'");

		Context context = RuntimeEnvironment.getApplication();
		File db = folder.newFile("db9701.sqlite");
		// The bundled database becomes the child's database file. Its CloudDirectory and EventName
		// are then rewritten, so the child's own screens use this server and show the child's
		// name.
		InputStream in = context.getResources().openRawResource(R.raw.db97);
		FileOutputStream out = new FileOutputStream(db);
		AppUtils.copyStream(in, out);
		out.close();
		SQLiteDatabase child = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		child.execSQL("UPDATE Settings SET Value = ? WHERE Name = 'CloudDirectory'", new Object[] { cloud });
		child.execSQL("UPDATE Settings SET Value = ? WHERE Name = 'EventName'", new Object[] { "Summer Jam Kids" });
		child.close();

		File root = folder.newFolder("server");
		new File(root, "Skins").mkdir();
		new File(root, "Images").mkdir();
		// Only the child's list picture is served from Images.
		Files.copy(new File("src/test/resources/server/Images/kids_app.png").toPath(), new File(root, "Images/kids_app.png").toPath());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "Skins/9701_android_mdpi.zip")));
		// Each file of the child's skin folder, plus the database, is written as a zip entry named
		// by file name alone, so the archive is flat.
		List<File> files = new ArrayList<File>(Arrays.asList(new File("src/test/resources/server/Skins/9701").listFiles()));
		files.add(db);
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		// Started only after the zip is closed, so the first request sees the complete archive.
		server = ContentServer.start(root, port);
		return cloud;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static File childSkin(String file) {
		// The folder under skins that the child's archive unpacks into, named by its skin code.
		return new File(FileUtils.getDir(RuntimeEnvironment.getApplication(), "skins", "9701", true, false), file);
	}

	@Test
	public void featuredMenuItemsOpenTheFeaturedListWhoseRowsAreDispatched() throws Exception {
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Highlights");
		// A menu item that opens by URI starts the featured list with the menu item's name as page
		// title.
		Intent byUri = shadowOf(home).getNextStartedActivity();
		assertEquals(FeaturedListActivity.class.getName(), byUri.getComponent().getClassName());
		assertEquals("Highlights", byUri.getStringExtra("com.dradetia.pagetitle"));

		HomeMenu.tap(home, "Featured");
		FeaturedListActivity featured = HomeMenu.start(FeaturedListActivity.class, shadowOf(home).getNextStartedActivity());
		View screen = featured.getWindow().getDecorView();
		String text = AppRunner.visibleText(screen);
		assertTrue(text, text.contains("Watch the Promo") && text.contains("Headliner Tonight") && text.contains("Meet the Artists"));

		((View) HomeMenu.findText(screen, "Watch the Promo").getParent()).performClick();
		Intent video = shadowOf(featured).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8097/Videos/promo.mp4"), video.getData());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void childAppListDownloadsTheChosenAppsSkinAndRestartsWithIt() throws Exception {
		startServer();
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "All Apps");
		Intent byUri = shadowOf(home).getNextStartedActivity();
		HomeMenu.tap(home, "Child Apps");
		Intent byType = shadowOf(home).getNextStartedActivity();
		assertEquals(ChildAppListActivity.class.getName(), byUri.getComponent().getClassName());
		// Different defaults, -1 and -2, keep a missing extra on both intents from counting as
		// equal.
		assertEquals(byType.getLongExtra("com.dradetia.id", -1), byUri.getLongExtra("com.dradetia.id", -2));

		ChildAppListActivity apps = HomeMenu.start(ChildAppListActivity.class, byType);
		ListView list = ((ChildAppListFragment) apps.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		assertEquals(1, list.getAdapter().getCount());
		HomeMenu.tap(apps, android.R.id.content, "Summer Jam Kids");

		// Waits up to ten seconds for the download and unpacking to finish and the restart intent
		// to be sent.
		Intent restart = HomeMenu.nextStarted(apps, 10000);
		assertEquals(SubMainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("9701", SettingsStore.getSelectedSkin(apps));
		assertTrue(childSkin("menu_logo.png").isFile());
		SubMainActivity child = HomeMenu.start(SubMainActivity.class, restart);
		assertEquals("9701", child.getSkinName());
		// The child skin's settings come from the child database rewritten in startServer.
		assertEquals("Summer Jam Kids", SettingsStore.forSkin(child, "9701").getString("EventName", null));
		String text = AppRunner.visibleText(child.getWindow().getDecorView());
		assertTrue(text, text.contains("Schedule"));
	}

	@Test
	public void homeMenuChildAppShowsTheDownloadThenOpensIt() throws Exception {
		startServer();
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Summer Jam Kids");

		Intent restart = HomeMenu.nextStarted(home, 10000);
		assertEquals(SubMainActivity.class.getName(), restart.getComponent().getClassName());
		// The home screen finishes itself when it restarts into the child.
		assertTrue(home.isFinishing());
		assertEquals("9701", SettingsStore.getSelectedSkin(home));
		// A flag in the parent skin's settings records that the child skin was downloaded into its
		// subfolder.
		assertTrue(SettingsStore.forSkin(home, "97").getBoolean("DOWNLOADED_SKIN_TO_SUBFOLDER_9701", false));
		assertTrue(childSkin("back_menu.png").isFile());
	}

	@Test
	public void aScreenLeftDuringTheDownloadFromItsSlidingMenuStopsIt() throws Exception {
		startServer();
		MainActivity home = HomeMenu.open();
		// MenuType is set to 2 before the timeline opens, so the menu is looked up as a
		// MainMenuFragment at R.id.sliding_menu.
		SettingsStore.forSelectedSkin(home).newEditor().putInt("MenuType", 2).commit();
		ActionDispatcher.dispatch(home, home, SettingsStore.forSelectedSkin(home), home.getSupportFragmentManager(), "Timeline",
				"content://com.dradetia.hot97summerjam/34?json={\"instanceid\":1}");
		ActivityController<TimelineActivity> timeline = Robolectric.buildActivity(TimelineActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().visible();
		AppRunner.settle(500);
		MainMenuFragment menu = (MainMenuFragment) timeline.get().getSupportFragmentManager().findFragmentById(R.id.sliding_menu);
		for (int i = 0; i < menu.getListAdapter().getCount(); i++) {
			Cursor row = (Cursor) menu.getListAdapter().getItem(i);
			if ("Summer Jam Kids".equals(row.getString(row.getColumnIndex("Name")))) {
				// The click is made on the menu fragment directly, with a null row view, for the
				// child app row.
				menu.onListItemClick(menu.getListView(), null, i, 0);
			}
		}
		// The timeline is destroyed while the download runs. Two seconds later the selected skin
		// is still the parent's, so the switch did not happen.
		timeline.pause().stop().destroy();
		AppRunner.settle(2000);
		assertEquals("97", SettingsStore.getSelectedSkin(home));
	}

	@Test
	public void aChildAppThatCannotBeHadIsReported() throws Exception {
		// No server: the download fails.
		startServer();
		// The server is stopped straight after being built, so the download fails. The field is
		// cleared so @After does not stop it again.
		server.stop();
		server = null;
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Summer Jam Kids");
		// No restart within three seconds, and an error alert is shown instead.
		assertNull(HomeMenu.nextStarted(home, 3000));
		assertEquals("An error occured while trying to download the app.  Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("97", SettingsStore.getSelectedSkin(home));

		// A child app row without a skin code.
		StartTest.sql("UPDATE MenuItems SET Custom = '' WHERE Type = 110");
		home = HomeMenu.open();
		HomeMenu.tap(home, "Summer Jam Kids");
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ChildAppUnavailable"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void archiveDownloadReportsPercentThenUnpacksAndGivesItsResult() throws Exception {
		String cloud = startServer();
		final List<Integer> progress = new ArrayList<Integer>();
		ArchiveDownloadTask task = new ArchiveDownloadTask() {
			@Override
			protected void onProgressUpdate(Object... values) {
				// Records the first value of each progress update in order.
				progress.add((Integer) values[0]);
			}
		};
		assertEquals(Boolean.TRUE, task.execute(cloud + "Skins/9701_android_mdpi.zip").get(10, TimeUnit.SECONDS));
		// Lets progress updates posted to the main looper run before they are read.
		AppRunner.settle(100);
		// The last two updates are 100 and then -1.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 2));
		assertEquals(Integer.valueOf(-1), progress.get(progress.size() - 1));
		assertTrue(childSkin("menu_frame.png").isFile());

		Object missing = new ArchiveDownloadTask().execute(cloud + "Skins/9702_android_mdpi.zip").get(10, TimeUnit.SECONDS);
		// A missing archive gives FALSE as the task's result rather than an exception from get.
		assertEquals(Boolean.FALSE, missing);
	}
}
