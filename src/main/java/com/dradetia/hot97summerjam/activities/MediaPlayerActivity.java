/*
 * Plays one video from a URL passed in the launching intent and closes itself when playback ends.
 * onCreate wires a VideoView to a MediaController and seeks to any saved position before starting.
 * onSaveInstanceState stores that position under the same "current_position" key, so a recreated
 * activity resumes where it left off. The activity also acts as the controller's player, and its
 * MediaPlayerControl methods return fixed values or have empty bodies.
 */
package com.dradetia.hot97summerjam.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dradetia.hot97summerjam.R;

public class MediaPlayerActivity extends BaseFragmentActivity implements android.media.MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl {
	private MediaController controller;
	private VideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFlurryEventName("Media Player");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_player);
		
		videoView = (VideoView) findViewById(R.id.surface);
		Bundle extras = this.getIntent().getExtras();
		String url = "";
		if (extras != null) {
			url = extras.getString("com.dradetia.hot97summerjam.url");
		}
		
		Uri uri = Uri.parse(url);
		
		controller = new MediaController(this);
		videoView.setMediaController(controller);
		controller.setAnchorView(videoView);
		controller.bringToFront();
		// Because this runs after setMediaController, the controller's player is this activity, so
		// it reads state from the methods below.
		controller.setMediaPlayer(this);
		controller.setEnabled(true);
		videoView.setOnCompletionListener(this);
		videoView.setKeepScreenOn(true);
		videoView.setVideoURI(uri);
		
		// The seek comes before start, so playback begins at the restored offset in milliseconds.
		if (savedInstanceState != null && savedInstanceState.containsKey("current_position")) {
			videoView.seekTo(savedInstanceState.getInt("current_position"));
		}
		
		videoView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The position is in milliseconds, as the VideoView reports it, and onCreate reads it back
		// with getInt.
		outState.putInt("current_position", videoView.getCurrentPosition());
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void seekTo(int pos) {
	}

	@Override
	public void start() {
	}

	// MediaPlayerControl gained this member in API 18; like the others here it reports no session.
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reaching the end of the video closes the screen.
		finish();
	}	
}
