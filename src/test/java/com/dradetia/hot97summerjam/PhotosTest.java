/*
 * Tests the photo screens under Robolectric with native graphics, so bitmaps are really drawn,
 * encoded and decoded and single pixels can be checked. The home-menu path goes through home(),
 * tap() and start(); the last builds each started activity from its recorded intent, since
 * Robolectric does not launch it. shoot() writes the file a camera would write, and receiveResult
 * hands the result back. pass() advances the main looper clock in steps, and touch() builds
 * multi-finger MotionEvents for the gesture checks. chooser() drains the started-intent queue and
 * keeps the last chooser, so call it only after the share has happened.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.PhotoShareActivity;
import com.dradetia.hot97summerjam.activities.SocialShareActivity;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.photoflair.gesture.TouchGestureTracker;
import com.dradetia.hot97summerjam.tasks.ShortenUrlTask;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity;
import com.dradetia.hot97summerjam.photoflair.camera.CropImage;
import com.dradetia.hot97summerjam.photoflair.views.PEImageView;
import com.doffman.dragarea.DragArea;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.ShortenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Photos: share a photo, share text, and the photo editor, from the home menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/** The home menu, reached from the launcher. */
	static MainActivity home() throws Exception {
		// The cast fails unless the launcher run ends on the home menu.
		return (MainActivity) new AppRunner().run(AppRunner.launcherIntent(), 2, false);
	}

	/** Taps the home menu's row of the given name, as the user does, and returns the screen it starts. */
	static Activity tap(Activity home, String name) throws Exception {
		// The first ListView found depth-first in the window is taken as the menu list.
		ListView list = find(home.getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a Cursor moved to row i, and the row's Name column is compared
			// with the wanted label.
			if (name.equals(((Cursor) adapter.getItem(i)).getString(((Cursor) adapter.getItem(i)).getColumnIndex("Name")))) {
				// performItemClick with a null view still fires the list's item click listener
				// with the position and id.
				list.performItemClick(null, i, adapter.getItemId(i));
				AppRunner.settle(100);
				// The started intent must have a component, since start() resolves its class; a
				// row that starts nothing cannot be tapped through this helper.
				return start(shadowOf(home).getNextStartedActivity());
			}
		}
		throw new AssertionError("no menu row " + name);
	}

	static Activity start(Intent intent) throws Exception {
		// The class comes from the explicit component; asSubclass throws if it is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, and visible attaches the window so that views are
		// measured and clicks reach them.
		Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		AppRunner.settle(300);
		return activity;
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that returns the first match in child order, or null when there is
		// none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A photo as a camera would write it: a 300x200 JPEG, red on the left half, blue on the right. */
	static void shoot(Intent camera) throws Exception {
		// The screen names the file through EXTRA_OUTPUT, as camera intents do, and the photo is
		// written to that path.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(output.getPath());
		// The directory named in the URI may not exist yet.
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// x from 0 to 150 is red and 150 to 300 is blue, so pixels in a crop or an edit can be
		// checked against known colours.
		canvas.drawRect(0, 0, 150, 200, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(150, 0, 300, 200, paint);
		FileOutputStream out = new FileOutputStream(file);
		// JPEG at quality 95 shifts colours slightly; near() allows for this.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	/** Lets the app run on for the given time of its clock (animations, posted work, tasks). */
	static void pass(long millis) throws Exception {
		// The clock advances in 50 ms steps, so pass(100) runs two steps; the 10 ms sleep between
		// steps gives background threads, such as tasks, a chance to finish.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		AppRunner.settle(100);
	}

	static void click(Activity activity, int id) throws Exception {
		assertTrue(activity.findViewById(id).performClick());
		// performClick returns true only when a click listener handled it, so a dead button fails
		// here.
		pass(100);
	}

	static int[] pixel(File file, int x, int y) {
		// Decodes the whole saved file, reads one pixel and splits it into red, green and blue.
		int color = BitmapFactory.decodeFile(file.getPath()).getPixel(x, y);
		return new int[] { Color.red(color), Color.green(color), Color.blue(color) };
	}

	static boolean near(int[] rgb, int r, int g, int b) {
		// Each channel must be within 39 of the target; for example (230, 30, 30) counts as near
		// (255, 0, 0).
		return Math.abs(rgb[0] - r) < 40 && Math.abs(rgb[1] - g) < 40 && Math.abs(rgb[2] - b) < 40;
	}

	@Test
	public void sharingAPhotoFromTheHomeMenuSendsTheCameraPhoto() throws Exception {
		Activity share = tap(home(), "Share a Photo");
		assertTrue(share instanceof PhotoShareActivity);
		// Item 0 of the source dialog is the camera choice; the next line expects an image-capture
		// intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pass(100);
		// Intents started for a result are kept on their own queue, separate from
		// getNextStartedActivity.
		Intent camera = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shoot(camera);
		// The result intent is empty because the photo is already in the EXTRA_OUTPUT file.
		shadowOf(share).receiveResult(camera, Activity.RESULT_OK, new Intent());
		pass(100);
		Intent send = chooser(share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The shared stream is the same URI that the camera wrote to.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.isFinishing());
	}

	@Test
	public void aPhotoNamedByItsResourceIsShownOnTheShareScreen() throws Exception {
		MainActivity home = home();
		// The extra names a drawable resource by its name, not by its id.
		Intent intent = new Intent(home, PhotoShareActivity.class).putExtra("com.dradetia.photo_resource", "dradetia_logo");
		Activity share = start(intent);
		assertNotNull(((ImageView) share.findViewById(R.id.photos_image)).getDrawable());
		// Given a photo, the screen stays open to show it rather than finishing.
		assertFalse(share.isFinishing());
	}

	/** A picture asked for at no size (an unmeasured view, a layout constant) is decoded whole; a size samples it down. */
	@Test
	public void aPictureAskedAtNoSizeIsDecodedWhole() throws Exception {
		File file = File.createTempFile("frame", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Zero or negative sizes mean no size was given, so the full 300 px width comes back.
		assertEquals(300, ImageLoader.decodeSampledFile(file, 0, 0).getWidth());
		assertEquals(300, ImageLoader.decodeSampledFile(file, -1, -2).getWidth());
		// Asked for 100 by 100, the 300 px wide picture is halved once, to 150, which still covers
		// the asked size.
		assertEquals(150, ImageLoader.decodeSampledFile(file, 100, 100).getWidth());
	}

	@Test
	public void sharingTextWithALinkSendsTheShortenedLink() throws Exception {
		// The database must exist before the share screen reads from it.
		new DatabaseHelper(RuntimeEnvironment.getApplication(), EventApplication.getLastCode()).ensureDatabase();
		// A local shortening server; it is stopped in finally, so its port is freed even when an
		// assertion fails.
		ShortenServer shortener = ShortenServer.start(ShortenServer.PORT);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialShareActivity.class);
			intent.putExtra("com.dradetia.message", "Tickets are on sale");
			intent.putExtra("com.dradetia.link", "http://127.0.0.1:8097/tickets.html");
			Activity share = start(intent);
			// Gives the shortening task time to finish and open the chooser.
			AppRunner.settle(1000);
			String text = ((Intent) chooser(share).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			// The shared text is the message, " - ", then a short link whose path is one word.
			assertTrue(text, text.matches("Tickets are on sale - http://127\\.0\\.0\\.1:8194/\\w+"));
			// Expanding the last word of the text must give back the original link.
			assertEquals("http://127.0.0.1:8097/tickets.html", shortener.expand(text.substring(text.lastIndexOf(' ') + 1)));
			assertTrue(share.isFinishing());
		} finally {
			shortener.stop();
		}
	}

	/** The home menu's share entries: 107 and the content: actions 21, 22 and 15. */
	@Test
	public void theHomeMenuEntriesOpenThePhotoScreensWithTheirMessages() throws Exception {
		MainActivity home = home();
		// "Share" opens a text share that goes straight to a chooser.
		Activity share = tap(home, "Share");
		assertEquals("I'm at Hot 97 Summer Jam!", ((Intent) chooser(share).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		Activity photo = tap(home, "Snap and Share");
		assertTrue(photo instanceof PhotoShareActivity);
		// "Snap and Share" passes its message to the photo share screen as an extra.
		assertEquals("Snapped at Hot 97 Summer Jam!", photo.getIntent().getStringExtra("com.dradetia.message"));
		share = tap(home, "Tell Your Friends");
		assertEquals("See you at Hot 97 Summer Jam!", ((Intent) chooser(share).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(tap(home, "Decorate a Photo") instanceof PhotoEditActivity);
	}

	/** With the shortening service down, the link is shared as it is. */
	@Test
	public void aLinkTheServiceCannotShortenStaysAsItIs() throws Exception {
		// No ShortenServer is started in this test, so the task cannot reach one.
		Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Tickets - http://127.0.0.1:8097/tickets.html");
		new DatabaseHelper(RuntimeEnvironment.getApplication(), EventApplication.getLastCode()).ensureDatabase();
		// execute runs the task and get waits for its result, which keeps the text unchanged.
		Intent result = (Intent) new ShortenUrlTask().execute(intent).get();
		assertEquals("Tickets - http://127.0.0.1:8097/tickets.html", result.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Two fingers: the angle and spread at the second finger's touch, then turn and scale, then reset. */
	@Test
	public void theGestureTrackerReportsTurnAndScaleBetweenTwoFingers() {
		final StringBuilder calls = new StringBuilder();
		// Each callback appends a line of text, so one string checks both the order and the
		// values.
		TouchGestureTracker tracker = new TouchGestureTracker(new TouchGestureTracker.Listener() {
			public void onDrag(float angle, float pivotx, float pivoty) {
				calls.append(String.format("drag %.0f at %.0f,%.0f; ", angle, pivotx, pivoty));
			}

			public void onTransform(float scale, float angle, float pivotx, float pivoty) {
				calls.append(String.format("transform x%.1f %.0f at %.0f,%.0f; ", scale, angle, pivotx, pivoty));
			}

			public void onReset() {
				calls.append("reset");
			}
		});
		View view = new View(RuntimeEnvironment.getApplication());
		view.setOnTouchListener((v, event) -> tracker.handleTouchEvent(event));
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100);
		// The pointer index 1 is shifted into the action, marking the second finger's touch.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// The second finger moves from (200, 100) to (100, 300): its distance from the first grows
		// from 100 to 200 (x2.0) and its direction turns from 0 to 90 degrees; the pivot stays at
		// the midpoint of the first touch, (150, 100).
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300);
		assertEquals("drag 0 at 150,100; transform x2.0 90 at 150,100; reset", calls.toString());
	}

	@Test
	public void theEditorCropsAppliesAnOverlayAndAFrameAndSaves() throws Exception {
		PhotoEditActivity editor = (PhotoEditActivity) tap(home(), "Photo Editor");
		String text = AppRunner.visibleText(editor.getWindow().getDecorView());
		assertTrue(text, text.contains("decorate it for Hot 97 Summer Jam"));

		// Camera: the app names the file, the camera writes the photo there.
		click(editor, R.id.pe_chooser_camera_button);
		// The editor starts the camera for a result, like the share screen does.
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shoot(camera);
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Gives the editor time to take the photo and start the cropper.
		pass(300);

		// Cropper: CropImage crops to the square and hands the result back.
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The cropper is started by explicit component, so it can be built with start().
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		Activity cropper = start(crop);
		click(cropper, R.id.crop_save);
		pass(500);
		assertTrue(cropper.isFinishing());
		// The cropper's own result code and intent are handed back to the editor as its result.
		shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		pass(1000);
		File output = editor.getOutputFile();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(output.getPath(), bounds);
		// The 300 by 200 photo is cropped to a square on its shorter side, 200 px.
		assertEquals(200, bounds.outWidth);
		assertEquals(200, bounds.outHeight);

		// A sticker from the Stickers tab, dragged up and left, then applied.
		clickText(editor, "Stickers");
		// Gives the tab switch time to fill the overlay strip.
		pass(600);
		View strip = editor.findViewById(R.id.pe_editor_overlay_scroller);
		// Items in the overlay strip have their position as their view id, so id 0 is the first
		// sticker.
		assertTrue(strip.findViewById(0).performClick());
		pass(600);
		DragArea area = find(editor.getWindow().getDecorView(), DragArea.class);
		PEImageView sticker = find(area, PEImageView.class);
		int left = sticker.getLeft();
		int top = sticker.getTop();
		// The drag starts at the sticker's centre, so the touch hits the sticker.
		float x = left + sticker.getWidth() / 2f;
		float y = top + sticker.getHeight() / 2f;
		touch(area, MotionEvent.ACTION_DOWN, x, y);
		// The two moves add up to (-30, -20), and the sticker's layout position must move by
		// exactly that amount.
		touch(area, MotionEvent.ACTION_MOVE, x - 15, y - 10);
		touch(area, MotionEvent.ACTION_MOVE, x - 30, y - 20);
		touch(area, MotionEvent.ACTION_UP, x - 30, y - 20);
		pass(100);
		assertEquals(left - 30, sticker.getLeft());
		assertEquals(top - 20, sticker.getTop());

		// Two fingers on the layer: spread eight times apart and turned a quarter: the sticker turns
		// 90 degrees and grows only to its 600 px limit; turned back 120 degrees it stands at 330;
		// pinched to a quarter and turned 30 degrees on, it is upright again.
		View layer = (View) sticker.getParent();
		// The centre is taken again after the drag, and all the finger positions below are set
		// around it.
		float cx = sticker.getLeft() + sticker.getWidth() / 2f;
		float cy = sticker.getTop() + sticker.getHeight() / 2f;
		// The fingers start 20 px apart along the horizontal.
		touch(area, MotionEvent.ACTION_DOWN, cx - 10, cy);
		touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 10, cy);
		// Now 160 px apart along the vertical: eight times the spread and a turn of 90 degrees;
		// the growth stops at 600 px.
		touch(area, MotionEvent.ACTION_MOVE, cx, cy - 80, cx, cy + 80);
		assertEquals(90f, sticker.getRotationAngle(), 0.5f);
		assertEquals(600, sticker.getAbsoluteWidth());
		assertEquals(600, sticker.getAbsoluteHeight());
		touch(area, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 80, cx, cy + 80);
		touch(area, MotionEvent.ACTION_UP, cx, cy - 80);
		pass(50);
		touch(area, MotionEvent.ACTION_DOWN, cx - 10, cy);
		touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 10, cy);
		// The fingers are still 20 px apart, so the size is unchanged; the line between them turns
		// by -120 degrees, so 90 - 120 = -30, read as 330.
		touch(area, MotionEvent.ACTION_MOVE, cx + 5, cy + 8.66f, cx - 5, cy - 8.66f);
		assertEquals(330f, sticker.getRotationAngle(), 0.5f);
		touch(area, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 5, cy + 8.66f, cx - 5, cy - 8.66f);
		touch(area, MotionEvent.ACTION_UP, cx + 5, cy + 8.66f);
		pass(50);
		touch(area, MotionEvent.ACTION_DOWN, cx - 40, cy);
		touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
		// The spread goes from 80 px to 20 px, a quarter, and the angle from 0 to 30, so 330 + 30
		// wraps to 0.
		touch(area, MotionEvent.ACTION_MOVE, cx - 8.66f, cy - 5, cx + 8.66f, cy + 5);
		assertEquals(0f, sticker.getRotationAngle(), 0.5f);
		// The base of this pinch is the turned sticker's bounding box, 600 (sin 60 + cos 60) = 820 px.
		assertEquals(205, sticker.getAbsoluteWidth());
		touch(area, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 8.66f, cy - 5, cx + 8.66f, cy + 5);
		touch(area, MotionEvent.ACTION_UP, cx - 8.66f, cy - 5);
		pass(100);
		// The scale ratio converts view coordinates into pixels of the saved bitmap, so the
		// sticker's centre can be found in the output file.
		float[] scale = ((PEImageView) editor.findViewById(R.id.pe_editor_image)).getScaleRatio();
		int stickerX = Math.round((sticker.getLeft() + sticker.getWidth() / 2f) * scale[0]);
		int stickerY = Math.round((sticker.getTop() + sticker.getHeight() / 2f) * scale[1]);
		// Confirming burns the sticker into the output file.
		click(editor, R.id.pe_editor_confirm_overlay_button);
		pass(1000);
		int[] applied = pixel(output, stickerX, stickerY);
		// The photo under the sticker is only red or blue, so a pixel near either of these colours
		// shows the sticker was drawn there.
		assertTrue(applied[0] + "," + applied[1] + "," + applied[2], near(applied, 40, 200, 60) || near(applied, 240, 220, 40));

		// A frame from the Frames tab (after "No Frame"), then Done: the frame is burnt in and saved.
		clickText(editor, "Frames");
		pass(600);
		// Id 1 skips the first item, "No Frame", and picks the first real frame.
		assertTrue(editor.findViewById(R.id.pe_editor_overlay_scroller).findViewById(1).performClick());
		pass(300);
		// Done saves the photo with the frame burnt in.
		shadowOf(editor).clickMenuItem(R.id.pe_done_action_item);
		pass(1000);
		// A pixel 3 px from the corner lies under the frame's border.
		int[] edge = pixel(output, 3, 3);
		assertTrue(edge[0] + "," + edge[1] + "," + edge[2], near(edge, 230, 180, 30) || near(edge, 200, 40, 200));
		applied = pixel(output, stickerX, stickerY);
		// The sticker applied earlier is still in the saved file after the frame.
		assertTrue(near(applied, 40, 200, 60) || near(applied, 240, 220, 40));

		// The save dialog offers the photo to share.
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your picture was saved.", shadowOf(saved).getMessage().toString());
		// The positive button of the save dialog opens a share chooser for the photo.
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		Intent chooser = chooser(editor);
		// The shared stream is the file URI of the saved output.
		assertEquals(Uri.fromFile(output), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The share chooser the screen started last. */
	static Intent chooser(Activity activity) {
		Intent chooser = null;
		// Drains the whole queue and keeps the last chooser, so intents that are not choosers are
		// skipped and the queue is empty afterwards.
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
				chooser = started;
			}
		}
		assertNotNull(chooser);
		return chooser;
	}

	static void clickText(Activity activity, String label) throws Exception {
		assertTrue(label, findText(activity.getWindow().getDecorView(), label).performClick());
	}

	static View findText(View view, String label) {
		// contentEquals compares the view's CharSequence text with the label exactly, whatever
		// type the text is.
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findText(((android.view.ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void touch(View view, int action, float... xy) {
		// The coordinates come in x, y pairs; a trailing odd value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// The pointer ids equal the indices, so a finger keeps its id across events as long as
			// the fingers are listed in the same order.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, meta and button state 0, precision 1, and device, edge
		// flags, source and flags 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event from obtain is returned to the pool after dispatch.
		event.recycle();
	}
}
