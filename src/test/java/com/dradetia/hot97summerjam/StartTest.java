/*
 * Drives the app from its launcher intent under Robolectric and checks where the start leads. It
 * can go straight to the home menu with the seed data, through the access-code prompt, or through
 * the selector for several active instances. Tests needing other data change the installed
 * database first and then start a fresh AppRunner, so each case begins at the splash.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.SplashActivity;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, from the manifest's launcher to the home menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Runs SQL through the provider, as the app's updates do, on the installed database. */
	static void sql(String statement) throws Exception {
		// The database is made ready before the update because tests call this before any screen
		// has started. The statement then goes to the provider's sql path under the app's package
		// authority, as the single value named sql.
		Context context = RuntimeEnvironment.getApplication();
		new DatabaseHelper(context, EventApplication.getLastCode()).ensureDatabase();
		ContentValues values = new ContentValues();
		values.put("sql", statement);
		context.getContentResolver().update(Uri.parse("content://" + context.getPackageName() + "/sql"), values, null, null);
	}

	/**
	 * The first recorded screen must be the splash and the returned one the menu, whose visible
	 * text must show the schedule entry and the welcome line.
	 */
	@Test
	public void launcherReachesTheHomeMenuWithTheSeedItems() throws Exception {
		AppRunner runner = new AppRunner();
		Activity home = runner.run(AppRunner.launcherIntent(), 3, false);
		assertTrue(runner.screens.get(0) instanceof SplashActivity);
		assertTrue(home instanceof MainActivity);
		String text = AppRunner.visibleText(home.getWindow().getDecorView());
		assertTrue(text, text.contains("Schedule"));
		assertTrue(text, text.contains("Welcome to Hot 97 Summer Jam"));
		// Push is set up from the seed: no warning, and the instance is registered as a push tag.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The expected tag is built from the seed instance's _id of 1.
		assertTrue(SettingsStore.forSelectedSkin(home).loadStringSet(MainActivity.tagArrayKey, null).contains("InstanceId_1"));
	}

	@Test
	public void aWrongAccessCodeIsRefusedAndTheRightOneLetsTheUserIn() throws Exception {
		// Giving instance 1 an access code makes the splash ask for it before going on.
		sql("UPDATE Instances SET AccessCode = 'jam97' WHERE _id = 1");
		AppRunner runner = new AppRunner();
		Activity splash = runner.run(AppRunner.launcherIntent(), 1, false);

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("wrong");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(200);
		// A wrong code shows the fragment tagged wrongPassword and starts no activity.
		assertNotNull(((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("wrongPassword"));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The prompt is shown again, so the last still-showing alert whose view is an EditText is
		// taken as the new one.
		AlertDialog again = null;
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getView() instanceof EditText) {
				again = (AlertDialog) dialog;
			}
		}
		((EditText) shadowOf(again).getView()).setText("JAM97");
		// The code is typed in upper case and still accepted, so the comparison must ignore case
		// before CustomMainActivity starts.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(200);
		assertTrue(shadowOf(splash).getNextStartedActivity().getComponent().getClassName().endsWith("CustomMainActivity"));
	}

	@Test
	public void severalActiveInstancesAreOfferedInTheSelector() throws Exception {
		// A second active instance with an empty access code makes the splash offer a selector
		// instead of going on.
		sql("INSERT INTO Instances (_id, Name, TimeZone, AccessCode, Active, SortID) VALUES (2, 'Summer Jam After Party', 'America/New_York', '', 1, 2)");
		AppRunner runner = new AppRunner();
		Activity splash = runner.run(AppRunner.launcherIntent(), 1, false);

		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = selector.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the inserted instance (SortID 2), and picking it must store 2 as the
		// selected instance id.
		shadowOf(list).performItemClick(1);
		AppRunner.settle(200);
		assertTrue(shadowOf(splash).getNextStartedActivity().getComponent().getClassName().endsWith("CustomMainActivity"));
		assertEquals(2, com.dradetia.hot97summerjam.models.EventInstance.getSelectedInstanceId(
				com.dradetia.hot97summerjam.util.SettingsStore.forSelectedSkin(splash)));
	}
}
