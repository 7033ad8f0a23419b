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
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity;
import com.dradetia.hot97summerjam.photoflair.camera.CropImage;
import com.dradetia.hot97summerjam.photoflair.views.PEImageView;
import com.doffman.dragarea.DragArea;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Photos: share a photo, share text, and the photo editor, from the home menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/** The home menu, reached from the launcher. */
	static MainActivity home() throws Exception {
		return (MainActivity) new AppRunner().run(AppRunner.launcherIntent(), 2, false);
	}

	/** Taps the home menu's row of the given name, as the user does, and returns the screen it starts. */
	static Activity tap(Activity home, String name) throws Exception {
		ListView list = find(home.getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((Cursor) adapter.getItem(i)).getString(((Cursor) adapter.getItem(i)).getColumnIndex("Name")))) {
				list.performItemClick(null, i, adapter.getItemId(i));
				AppRunner.settle(100);
				return start(shadowOf(home).getNextStartedActivity());
			}
		}
		throw new AssertionError("no menu row " + name);
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		AppRunner.settle(300);
		return activity;
	}

	static <T extends View> T find(View view, Class<T> type) {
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
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(output.getPath());
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 150, 200, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(150, 0, 300, 200, paint);
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	/** Lets the app run on for the given time of its clock (animations, posted work, tasks). */
	static void pass(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		AppRunner.settle(100);
	}

	static void click(Activity activity, int id) throws Exception {
		assertTrue(activity.findViewById(id).performClick());
		pass(100);
	}

	static int[] pixel(File file, int x, int y) {
		int color = BitmapFactory.decodeFile(file.getPath()).getPixel(x, y);
		return new int[] { Color.red(color), Color.green(color), Color.blue(color) };
	}

	static boolean near(int[] rgb, int r, int g, int b) {
		return Math.abs(rgb[0] - r) < 40 && Math.abs(rgb[1] - g) < 40 && Math.abs(rgb[2] - b) < 40;
	}

	@Test
	public void theEditorCropsAppliesAnOverlayAndAFrameAndSaves() throws Exception {
		PhotoEditActivity editor = (PhotoEditActivity) tap(home(), "Photo Editor");
		String text = AppRunner.visibleText(editor.getWindow().getDecorView());
		assertTrue(text, text.contains("decorate it for Hot 97 Summer Jam"));

		// Camera: the app names the file, the camera writes the photo there.
		click(editor, R.id.pe_chooser_camera_button);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shoot(camera);
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent());
		pass(300);

		// Cropper: CropImage crops to the square and hands the result back.
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		Activity cropper = start(crop);
		click(cropper, R.id.crop_save);
		pass(500);
		assertTrue(cropper.isFinishing());
		shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		pass(1000);
		File output = editor.getOutputFile();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(output.getPath(), bounds);
		assertEquals(200, bounds.outWidth);
		assertEquals(200, bounds.outHeight);

		// A sticker from the Stickers tab, dragged up and left, then applied.
		clickText(editor, "Stickers");
		pass(600);
		View strip = editor.findViewById(R.id.pe_editor_overlay_scroller);
		assertTrue(strip.findViewById(0).performClick());
		pass(600);
		DragArea area = find(editor.getWindow().getDecorView(), DragArea.class);
		PEImageView sticker = find(area, PEImageView.class);
		int left = sticker.getLeft();
		int top = sticker.getTop();
		float x = left + sticker.getWidth() / 2f;
		float y = top + sticker.getHeight() / 2f;
		touch(area, MotionEvent.ACTION_DOWN, x, y);
		touch(area, MotionEvent.ACTION_MOVE, x - 15, y - 10);
		touch(area, MotionEvent.ACTION_MOVE, x - 30, y - 20);
		touch(area, MotionEvent.ACTION_UP, x - 30, y - 20);
		pass(100);
		assertEquals(left - 30, sticker.getLeft());
		assertEquals(top - 20, sticker.getTop());
		float[] scale = ((PEImageView) editor.findViewById(R.id.pe_editor_image)).getScaleRatio();
		int stickerX = Math.round((sticker.getLeft() + sticker.getWidth() / 2f) * scale[0]);
		int stickerY = Math.round((sticker.getTop() + sticker.getHeight() / 2f) * scale[1]);
		click(editor, R.id.pe_editor_confirm_overlay_button);
		pass(1000);
		int[] applied = pixel(output, stickerX, stickerY);
		assertTrue(applied[0] + "," + applied[1] + "," + applied[2], near(applied, 40, 200, 60) || near(applied, 240, 220, 40));

		// A frame from the Frames tab (after "No Frame"), then Done: the frame is burnt in and saved.
		clickText(editor, "Frames");
		pass(600);
		assertTrue(editor.findViewById(R.id.pe_editor_overlay_scroller).findViewById(1).performClick());
		pass(300);
		shadowOf(editor).clickMenuItem(R.id.pe_done_action_item);
		pass(1000);
		int[] edge = pixel(output, 3, 3);
		assertTrue(edge[0] + "," + edge[1] + "," + edge[2], near(edge, 230, 180, 30) || near(edge, 200, 40, 200));
		applied = pixel(output, stickerX, stickerY);
		assertTrue(near(applied, 40, 200, 60) || near(applied, 240, 220, 40));

		// The save dialog offers the photo to share.
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your picture was saved.", shadowOf(saved).getMessage().toString());
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		Intent chooser = chooser(editor);
		assertEquals(Uri.fromFile(output), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The share chooser the screen started last. */
	static Intent chooser(Activity activity) {
		Intent chooser = null;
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

	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
