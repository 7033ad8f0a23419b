/*
 * Helpers that let tests reach the home screen from the launcher and act on it the way a user
 * would. open runs the launch flow. tap and tapRow click list rows and popup rows by their visible
 * name. start and nextStarted turn an intent the app fired into the next Robolectric activity.
 * withoutContentServer points the CloudDirectory setting at a closed port. Each action settles the
 * app briefly so its effects can be checked right after.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.MainActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the home menu as a user does: starts the app from its launcher and taps rows by name. */
class HomeMenu {

	/** The home screen, reached from the launcher. */
	static MainActivity open() throws Exception {
		// The assertion reports a wrong final screen as a test failure before the cast, instead of
		// a ClassCastException.
		Activity home = new AppRunner().run(AppRunner.launcherIntent(), 3, false);
		assertTrue(home instanceof MainActivity);
		return (MainActivity) home;
	}

	/** A port on this machine where nothing answers yet. */
	static int freePort() throws Exception {
		// Binding port 0 on the loopback address lets the OS pick a free port; closing the socket
		// at once leaves that port with nothing listening.
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** Points the content server setting at a port where nothing answers: no refresh replaces the seed. */
	static void withoutContentServer() throws Exception {
		StartTest.sql("UPDATE Settings SET Value = 'http://127.0.0.1:" + freePort() + "/' WHERE Name = 'CloudDirectory'");
	}

	/** Taps the row of the given name in a list fragment's list (the home menu, the child app list). */
	static void tap(FragmentActivity activity, int containerId, String name) throws Exception {
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(containerId)).getListView();
		// Each adapter item is read as a Cursor, so the list must be cursor-backed. The first row
		// whose Name matches exactly is clicked. fail reports a name that no row carries.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			if (name.equals(row.getString(row.getColumnIndex("Name")))) {
				shadowOf(list).performItemClick(i);
				AppRunner.settle(200);
				return;
			}
		}
		fail("no row " + name);
	}

	/**
	 * Home menu shortcut: its list fragment sits in main_fragment_container.
	 */
	static void tap(MainActivity home, String name) throws Exception {
		tap(home, R.id.main_fragment_container, name);
	}

	/** The row of the given text among a popup's rows, tapped. */
	static void tapRow(View rows, String name) throws Exception {
		TextView row = findText(rows, name);
		assertNotNull("no row " + name, row);
		row.performClick();
		AppRunner.settle(200);
	}

	static TextView findText(View view, String text) {
		// Depth-first, pre-order search on exact text. The view itself is checked before its
		// children, the first match in child order wins, and null comes back if nothing matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The popup MainActivity shows for a submenu row (menu type -1). */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Starts the activity of an intent the app started, as the system would. */
	static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		// The shadow only records started intents and never launches them, so the test checks the
		// target class here and then builds that activity itself.
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		AppRunner.settle(500);
		return activity;
	}

	/** Waits for the app to start an activity, e.g. after a download. */
	static Intent nextStarted(Activity from, long millis) throws Exception {
		// Uses a wall-clock deadline. Each round settles 100 ms, then takes the next recorded
		// intent, and the method returns null if none came in time. Taking an intent consumes it,
		// so a later getNextStartedActivity will not see it again.
		long end = System.currentTimeMillis() + millis;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			AppRunner.settle(100);
			next = shadowOf(from).getNextStartedActivity();
		}
		return next;
	}
}
