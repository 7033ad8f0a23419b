/*
 * Drives the app under Robolectric as a device would. launcherIntent finds the launcher activity
 * through the package manager. run then builds each activity, settles it, reports it and follows
 * the next started activity's intent. It stops at maxScreens or at an intent with no explicit
 * component. settle alternates advancing the paused main looper with real sleeps, so both
 * scheduled work and work on other threads can finish. report walks the view tree for visible text
 * and, when asked, draws the decor view into a bitmap.
 */
package com.dradetia.hot97summerjam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part of a run: starts the manifest's launcher activity, lets the app run on (the main
 * looper idled and its clock moved on with the time let pass, its background tasks given time to
 * finish, a video played to its end), follows each activity the app starts, prints it with the text
 * visible on its screen and saves a PNG of it under target/screens/.
 */
public class AppRunner {
	/**
	 * Every activity the run has shown, in order; report numbers its output by this list's size.
	 */
	public final List<Activity> screens = new ArrayList<Activity>();

	public static Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; with no launcher activity in the manifest, get(0) throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Lets the main looper and the app's background tasks run for about the given time. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// The main looper's clock moves on with the time let pass, so delayed work (layout
			// passes, animations, timers) runs as it would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			// The real sleep gives background threads wall-clock time to post their results to the
			// looper.
			Thread.sleep(20);
		}
		// A final idle runs anything those threads posted during the last step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the intent's activity, then each activity it starts in turn, up to the given number. */
	public Activity run(Intent intent, int maxScreens, boolean save) throws Exception {
		Activity current = null;
		while (intent != null && screens.size() < maxScreens) {
			// Uses the intent's explicit component; the check at the end of the loop keeps an
			// intent without one from reaching here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The screen is laid out as it is shown, as a device draws its first frame at once,
			// before the results of the background work the screen started come in. After that,
			// frames wait for the clock instead of moving it on, so the app's time runs with the
			// time settle lets pass.
			ShadowChoreographer.setPaused(false);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
			ShadowChoreographer.setPaused(true);
			current = controller.get();
			settle(1500);
			screens.add(current);
			report(current, save);
			// getNextStartedActivity removes the intent it returns, so each started activity is
			// followed once.
			intent = shadowOf(current).getNextStartedActivity();
			// A video plays to its end, as on a device; a player that then closes leaves the
			// screen below it on top.
			View video = current.findViewById(R.id.surface);
			if (video instanceof VideoView && shadowOf((VideoView) video).getOnCompletionListener() != null) {
				System.out.println("  video: " + shadowOf((VideoView) video).getVideoURIString() + " played to its end");
				shadowOf((VideoView) video).getOnCompletionListener().onCompletion(null);
				// Falls back only when there is an earlier screen; the first screen stays current
				// even if it finishes.
				if (current.isFinishing() && screens.size() > 1) {
					current = screens.get(screens.size() - 2);
				}
			}
			// An intent without a component names no activity of the app to build, so the run ends
			// there.
			if (intent != null && intent.getComponent() == null) {
				break;
			}
		}
		return current;
	}

	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString().trim();
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is not visible hides its whole subtree, so nothing below it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Each text is followed by " | ", and visibleText trims only the final space.
			text.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private void report(Activity activity, boolean save) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("SCREEN " + screens.size() + ": " + activity.getClass().getName());
		System.out.println("  text: " + visibleText(root));
		// A view that was never laid out has zero size and cannot back a bitmap, so only its text
		// is printed.
		if (save && root.getWidth() > 0 && root.getHeight() > 0) {
			File dir = new File("target/screens");
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Files are named by screen number and the activity's simple name, for example
			// 2-<name>.png for the second screen.
			File file = new File(dir, screens.size() + "-" + activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  screenshot: " + file.getPath());
		}
	}
}
