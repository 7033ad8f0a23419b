/*
 * Drives posting a camera photo to Facebook end to end under Robolectric. photoFromTheCamera opens
 * the screen from the home menu, picks the camera item of its chooser and hands back a photo
 * written by PhotosTest.shoot. post then presses the Facebook button and waits for the result
 * dialog. The main test starts a local GraphServer over the temporary folder, so each accepted
 * post appears there as a .jpg whose name is the post id. signIn must run before the screen opens;
 * without it the third test shows the button opening the connect dialog instead.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.PhotoActivity;
import com.dradetia.hot97summerjam.fb.FacebookHelper;
import com.dradetia.hot97summerjam.fragments.dialogs.SocialConnectDialogFragment;
import com.dradetia.social.facebook.AuthError;
import com.dradetia.social.facebook.FacebookSession;
import com.dradetia.social.facebook.GraphException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GraphServer;

/** Posting a photo to Facebook from the home menu: PhotoActivity through the wrapper stand-in to the Graph replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPostTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so counting .jpg files in
	 * it counts only this test's posts.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Signs the local user in, as the settings screen's Facebook button does. */
	static void signIn() {
		// An empty app id is used, and authorize gets null as its first argument and asks for
		// publish_stream.
		final FacebookSession session = new FacebookSession("");
		// Only onComplete acts: it saves the session for the application, so later screens find a
		// signed-in user; errors and a cancel are ignored and save nothing.
		session.authorize(null, new String[] { "publish_stream" }, new FacebookSession.AuthListener() {
			public void onComplete(Bundle values) {
				FacebookHelper.saveSession(session, RuntimeEnvironment.getApplication());
			}

			public void onGraphError(GraphException error) {
			}

			public void onAuthError(AuthError error) {
			}

			public void onCancel() {
			}
		});
	}

	/** PhotoActivity from the home menu's "Post a Photo" row, with a photo shot through its chooser's camera choice. */
	static PhotoActivity photoFromTheCamera(boolean signedIn) throws Exception {
		MainActivity home = HomeMenu.open();
		if (signedIn) {
			signIn();
		}
		HomeMenu.tap(home, "Post a Photo");
		Intent post = shadowOf(home).getNextStartedActivity();
		assertEquals("Post a Photo", post.getStringExtra("com.dradetia.pagetitle"));
		PhotoActivity photo = (PhotoActivity) PhotosTest.start(post);
		// Item 0 of the chooser dialog shown on start is the camera choice, which makes the screen
		// start the capture intent for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PhotosTest.pass(100);
		// getNextStartedActivityForResult removes the request from the queue, so it is read once;
		// its intent carries the EXTRA_OUTPUT path that shoot writes to.
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		PhotosTest.shoot(camera);
		// The result intent is empty, so the screen has to take the photo from the file it named,
		// not from result data.
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent());
		PhotosTest.pass(100);
		return photo;
	}

	/**
	 * Clicks the Facebook button and returns the message of the latest alert, once a
	 * DialogFragment tagged "dialog" is present.
	 */
	static String post(PhotoActivity photo) throws Exception {
		photo.findViewById(R.id.photos_fb_button).performClick();
		// Polls at most 50 times with 100 ms settles, about 5 s, then gives up and reads whatever
		// alert is latest.
		for (int i = 0; i < 50 && !(photo.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment); i++) {
			AppRunner.settle(100);
		}
		// One more settle lets the fragment build and show its alert before the message is read.
		AppRunner.settle(100);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aTurnedPhotoIsPostedWithItsCaptionAndAPostedOneIsNotPostedTwice() throws Exception {
		GraphServer graph = GraphServer.start(folder.getRoot(), GraphServer.PORT);
		try {
			PhotoActivity photo = photoFromTheCamera(true);
			// Rotating turns the 300x200 shot into 200x300, which the bounds checks below expect.
			photo.findViewById(R.id.photos_rotate).performClick();
			((EditText) photo.findViewById(R.id.photos_caption)).setText("Front row at Summer Jam");
			assertEquals("Your photo was posted to Facebook.", post(photo));

			File[] stored = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
			assertEquals(1, stored.length);
			// The server stores the image under the post id, so the file name without .jpg is the
			// key its caption is looked up by.
			String id = stored[0].getName().replace(".jpg", "");
			assertEquals("Front row at Summer Jam", graph.message(id));
			// inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(stored[0].getPath(), bounds);
			assertEquals(200, bounds.outWidth);
			assertEquals(300, bounds.outHeight);

			((DialogFragment) photo.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
			// Letting the dismissal take effect removes the old fragment, so post's loop waits for
			// the new dialog instead of finding the old one.
			PhotosTest.pass(100);
			// Same photo and caption again: the app refuses, and the single stored file proves
			// nothing new reached the server.
			assertEquals("You already posted this photo with this caption.", post(photo));
			assertEquals(1, folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg")).length);
		} finally {
			// Stopping in finally frees GraphServer.PORT even when an assert fails.
			graph.stop();
		}
	}

	@Test
	public void turningWithNoPhotoChosenLeavesTheScreenAsItIs() throws Exception {
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Post a Photo");
		PhotoActivity photo = (PhotoActivity) PhotosTest.start(shadowOf(home).getNextStartedActivity());
		// Cancelling the chooser leaves the screen with no photo at all.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		PhotosTest.pass(100);
		// performClick returns true only when a click listener ran; the test passes if that
		// listener runs without throwing while no photo is loaded.
		assertTrue(photo.findViewById(R.id.photos_rotate).performClick());
	}

	@Test
	public void withoutASignedInUserThePhotoScreenAsksToConnect() throws Exception {
		PhotoActivity photo = photoFromTheCamera(false);
		photo.findViewById(R.id.photos_fb_button).performClick();
		PhotosTest.pass(100);
		// Without signIn, the same "dialog" tag holds a SocialConnectDialogFragment instead of the
		// result dialog.
		assertTrue(photo.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SocialConnectDialogFragment);
	}
}
