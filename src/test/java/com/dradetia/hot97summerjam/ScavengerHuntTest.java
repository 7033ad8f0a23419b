/*
 * Robolectric tests for the scavenger hunt screens. They share state through the app's database
 * and the SettingsStore imported before each test. Register status and score are written straight
 * into those settings, screens are started from explicit intents, and tap returns the next started
 * intent, or null when a button only shows a dialog. A scan goes through the real capture screen:
 * cameraSees writes a QR code PNG and points CameraManager.IMAGE_PROPERTY at it, the preview's
 * surface callbacks are fired by hand, and the scanner's result is passed back to the item screen.
 * Outcomes are read from settings, from the ScavCompletes count through the app's content
 * provider, from dialog messages and from rows received by a local sheet server.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.ScanCodeActivity;
import com.dradetia.hot97summerjam.activities.ScavengerItemActivity;
import com.dradetia.hot97summerjam.activities.ScavengerIntroActivity;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ScavengerSheetServer;

/** The scavenger hunt: its menu, registration, the item list, code scans and the submission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScavengerHuntTest {
	private Context context;
	private SettingsStore prefs;

	@Before
	public void installDatabaseAndSettings() throws Exception {
		context = RuntimeEnvironment.getApplication();
		new DatabaseHelper(context, EventApplication.getLastCode()).ensureDatabase();
		// The settings are imported only after the database exists, and later writes through
		// newEditor are what the screens read.
		prefs = SettingsStore.importFromProvider(context, EventApplication.getLastCode());
		// the device plays the scanner's beep
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void noCamera() {
		// Clearing the image path keeps one test's code from being seen by a later test's scanner.
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
	}

	private void setStatus(int status, int score) {
		// commit writes at once, so a screen started right after sees the new status and score.
		prefs.newEditor().putInt("ScavengerRegisterStatus", status).putInt("ScavengerScore", score).commit();
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		// Settles 100 ms, less than PhotosTest.start's 300.
		AppRunner.settle(100);
		return activity;
	}

	/** Taps a button of the screen; returns the screen it starts, or null. */
	private static Intent tap(Activity activity, int buttonId) throws Exception {
		activity.findViewById(buttonId).performClick();
		AppRunner.settle(100);
		// Null when the button started nothing, for example when it only showed a message.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Empty when no dialog was made or the latest one is no longer showing, so a stale message
		// never matches.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String itemClass(Intent intent) {
		// The greedy pattern strips everything up to the last dot, turning a full class name into
		// its simple name.
		return intent.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	/** A picture of a QR code, made for the run, that the camera stand-in hands to the scanner. */
	private static void cameraSees(String code) throws Exception {
		// A 240x240 matrix, where set modules become black pixels and the rest white.
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		// A fresh temporary file per call, removed when the test JVM exits.
		File file = File.createTempFile("code", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty(CameraManager.IMAGE_PROPERTY, file.getPath());
	}

	/** Opens an item from the list, scans what the camera sees and hands the result back. */
	private Activity scanItem(long id, String seen) throws Exception {
		Intent list = new Intent().setClassName(context, "com.dradetia.hot97summerjam.activities.ScavengerListActivity");
		FragmentActivity listScreen = (FragmentActivity) start(list);
		ListFragment fragment = (ListFragment) listScreen.getSupportFragmentManager().findFragmentById(R.id.scavenger_list_list);
		ListView items = fragment.getListView();
		int position = 0;
		// Walks the list rows until the one whose row id equals id.
		while (items.getItemIdAtPosition(position) != id) {
			position++;
		}
		shadowOf(items).performItemClick(position);
		Intent itemIntent = shadowOf(listScreen).getNextStartedActivity();
		assertEquals("ScavengerItemActivity", itemClass(itemIntent));
		Activity item = start(itemIntent);

		// The scan button's intent is taken before the code is written, and the property is set
		// before the scanner is built, because building it starts the camera.
		Intent scan = tap(item, R.id.scavenger_item_scan);
		cameraSees(seen);
		Activity scanner = start(scan);
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capture_preview_view);
		// The fake surface holder does not create a surface on its own, so surfaceCreated is
		// called on each registered callback to start the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Up to 50 rounds of 50 ms real sleep, which gives the decoding threads time, plus 100 ms
		// of main-looper time, until the scanner finishes with its result.
		for (int i = 0; i < 50 && !scanner.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(scanner.isFinishing());
		shadowOf(item).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		AppRunner.settle(100);
		return item;
	}

	private int completions() {
		// The count comes from raw SQL passed as the selection to the provider's sql path; only
		// the first column of the first row is read.
		Cursor c = context.getContentResolver().query(Uri.parse("content://" + context.getPackageName() + "/sql"), null,
				"SELECT COUNT(*) FROM ScavCompletes", null, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	@Test
	public void theHomeMenuOpensTheHuntAndItsButtonsFollowTheRegisterStatus() throws Exception {
		AppRunner runner = new AppRunner();
		Activity home = runner.run(AppRunner.launcherIntent(), 3, false);
		ListView menu = (ListView) home.findViewById(android.R.id.list);
		int position = 0;
		// Same lookup as PhotosTest.tap: the row whose Cursor Name column equals the label.
		while (!"Scavenger Hunt".equals(((Cursor) menu.getItemAtPosition(position)).getString(((Cursor) menu.getItemAtPosition(position)).getColumnIndex("Name")))) {
			position++;
		}
		shadowOf(menu).performItemClick(position);
		Activity intro = start(shadowOf(home).getNextStartedActivity());
		assertTrue(intro instanceof ScavengerIntroActivity);
		// The label reads score/threshold, so a fresh hunt shows 0 of 8.
		assertEquals("0/8", text(intro, R.id.progress_bar_label));

		// status 0: only the information pages open
		assertNull(tap(intro, R.id.scavenger_signup_register));
		// At status 0, register shows the step 1 message and starts nothing.
		assertEquals(context.getString(R.string.scav_step1_not_complete), dialogText());
		Intent prizes = tap(intro, R.id.scavenger_signup_prizes);
		assertTrue(AppRunner.visibleText(start(prizes).getWindow().getDecorView()).contains("backstage passes"));

		// reading the instructions is step 1
		Activity instructions = start(tap(intro, R.id.scavenger_instructions));
		// Opening the instructions moves the status from 0 to 1.
		assertEquals(4, instructions.getIntent().getIntExtra("com.dradetia.info_type", 0));
		assertEquals(1, prefs.getInt("ScavengerRegisterStatus", 0));
		Intent register = tap(intro, R.id.scavenger_signup_register);
		// Register type 0 is registration; the submit button below starts the same screen with
		// type 1.
		assertEquals(0, register.getIntExtra("com.dradetia.register_type", -1));
		assertNull(tap(intro, R.id.scavenger_signup_start));
		assertEquals(context.getString(R.string.scav_step2_not_complete), dialogText());

		// registered: the list opens; submitting waits for the threshold
		setStatus(2, 0);
		assertEquals("ScavengerListActivity", itemClass(tap(intro, R.id.scavenger_signup_start)));
		assertNull(tap(intro, R.id.scavenger_submit));
		assertEquals("You need at least 8 points before you can submit your score.", dialogText());
		// Status 3 with 9 points lets submit open the type 1 screen.
		setStatus(3, 9);
		assertEquals(1, tap(intro, R.id.scavenger_submit).getIntExtra("com.dradetia.register_type", -1));
	}
	/**
	 * Opens the register screen by class name with the given register type.
	 */
	private Intent registerIntent(int type) {
		return new Intent().setClassName(context, "com.dradetia.hot97summerjam.activities.ScavengerRegisterActivity")
				.putExtra("com.dradetia.register_type", type);
	}

	private static void fill(Activity screen, String name, String email, String phone) {
		((EditText) screen.findViewById(R.id.scavenger_submit_name)).setText(name);
		((EditText) screen.findViewById(R.id.scavenger_submit_email)).setText(email);
		((EditText) screen.findViewById(R.id.scavenger_submit_phone)).setText(phone);
	}

	@Test
	public void registrationSavesTheContactAndMovesTheStatusOn() throws Exception {
		setStatus(1, 0);
		Activity register = start(registerIntent(0));
		// The email field is left empty here.
		fill(register, "Ana Diaz", "", "2125550100");
		tap(register, R.id.scavenger_submit_button);
		assertEquals("Please fill in all information to register successfully.", dialogText());
		// A form with an empty field keeps the status at 1.
		assertEquals(1, prefs.getInt("ScavengerRegisterStatus", 0));

		fill(register, "Ana Diaz", "ana@example.com", "2125550100");
		tap(register, R.id.scavenger_submit_button);
		assertTrue(register.isFinishing());
		assertEquals(2, prefs.getInt("ScavengerRegisterStatus", 0));
		assertEquals("ana@example.com", prefs.getString("ScavengerEmail", null));
		// A newly started register screen shows the saved name again.
		assertEquals("Ana Diaz", ((EditText) start(registerIntent(0)).findViewById(R.id.scavenger_submit_name)).getText().toString());
	}

	@Test
	public void aScannedCodeCompletesItsItemAndAddsItsPoints() throws Exception {
		setStatus(2, 0);
		// Item 2's code is worth 3 points; 3 is under the threshold of 8, so the status stays 2.
		Activity item = scanItem(2, "SJ97-MERCH");
		assertEquals(1, completions());
		assertEquals(3, prefs.getInt("ScavengerScore", 0));
		assertEquals(View.VISIBLE, item.findViewById(R.id.scavenger_item_completed).getVisibility());
		assertEquals(context.getString(R.string.scav_item_found), dialogText());
		assertEquals(2, prefs.getInt("ScavengerRegisterStatus", 0));

		FragmentActivity list = (FragmentActivity) start(new Intent().setClassName(context, "com.dradetia.hot97summerjam.activities.ScavengerListActivity"));
		ListView items = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.scavenger_list_list)).getListView();
		// In a freshly built list only the second row shows the completed mark, and the score
		// label reads 3.
		assertEquals(View.VISIBLE, items.getChildAt(1).findViewById(R.id.scavenger_list_completed).getVisibility());
		assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.scavenger_list_completed).getVisibility());
		assertEquals("3", text(list, R.id.scavenger_list_score));
	}

	@Test
	public void reachingTheThresholdAllowsSubmittingAndAFoundItemCountsOnce() throws Exception {
		// 3 points plus item 1's 5 reach the threshold of 8, which moves the status to 3.
		setStatus(2, 3);
		scanItem(1, "SJ97-STAGE");
		assertEquals(8, prefs.getInt("ScavengerScore", 0));
		assertEquals(3, prefs.getInt("ScavengerRegisterStatus", 0));

		// Scanning the same item again adds no points and no second completion row.
		scanItem(1, "SJ97-STAGE");
		assertEquals(context.getString(R.string.scav_item_already_found), dialogText());
		assertEquals(8, prefs.getInt("ScavengerScore", 0));
		assertEquals(1, completions());

		// without a threshold the whole hunt (19 points) has to be found
		StartTest.sql("UPDATE Settings SET Value = '0' WHERE Name = 'ScavengerThreshold'");
		// The settings are imported again so they include the threshold just changed in the
		// database.
		prefs = SettingsStore.importFromProvider(context, EventApplication.getLastCode());
		setStatus(2, 8);
		// 8 points plus item 4's code give 18, under the hunt's total of 19, so the status stays
		// 2.
		scanItem(4, "SJ97-VAN");
		assertEquals(2, prefs.getInt("ScavengerRegisterStatus", 0));
		Activity intro = start(new Intent().setClassName(context, "com.dradetia.hot97summerjam.activities.ScavengerIntroActivity"));
		assertEquals("18/19", text(intro, R.id.progress_bar_label));
	}

	@Test
	public void aCodeThatMatchesNoItemRecordsNothing() throws Exception {
		setStatus(2, 0);
		// Item 2's code scanned on item 3 matches nothing, and so does a plain web link.
		scanItem(3, "SJ97-MERCH");
		assertEquals(context.getString(R.string.scav_code_no_match), dialogText());
		scanItem(3, "http://example.com/not-a-hunt-code");
		assertEquals(0, completions());
		assertEquals(0, prefs.getInt("ScavengerScore", 0));
	}

	@Test
	public void theSubmissionIsStoredByTheSheetAndMailedWhenAsked() throws Exception {
		// the seed's port may be taken by another run on this machine: the sheet is moved to a free one
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		// Port 0 gets a free port from the system; the socket is closed so the sheet server can
		// bind to it.
		int port = free.getLocalPort();
		free.close();
		ScavengerSheetServer sheet = ScavengerSheetServer.start(new File("src/test/resources/server"), port);
		try {
			// The stored sheet URL is pointed at the chosen port.
			prefs.newEditor().putString("ScavGDocURL", prefs.getString("ScavGDocURL", "").replace(":8097/", ":" + port + "/")).commit();
			setStatus(3, 9);
			// With ScavEmailResults at 3, the confirmation below names the mail recipient.
			prefs.newEditor().putInt("ScavEmailResults", 3).commit();
			Activity submit = start(registerIntent(1));
			fill(submit, "Ana Diaz", "ana@example.com", "2125550100");
			tap(submit, R.id.scavenger_submit_button);
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Your score will be e-mailed to hunt@example.com and submitted.", shadowOf(confirm).getMessage().toString());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The upload runs off the main thread, so this polls up to 100 times 50 ms until the
			// server has a row.
			for (int i = 0; i < 100 && sheet.rows.isEmpty(); i++) {
				AppRunner.settle(50);
			}
			assertEquals(1, sheet.rows.size());
			// The row holds its fields in the order shown: key, event name, the device id from
			// settings, the contact fields and the score.
			assertEquals("[key, Hot 97 Summer Jam, " + prefs.getString("DeviceID", null) + ", Ana Diaz, ana@example.com, 2125550100, 9]",
					sheet.rows.get(0).values().toString());
			assertTrue(submit.isFinishing());

			// After the upload, the screen starts a mail chooser whose inner intent has the
			// recipient and a text containing a "-----" line.
			Intent chooser = shadowOf(submit).getNextStartedActivity();
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("hunt@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("-----\n"));
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			sheet.stop();
		}
	}
}
