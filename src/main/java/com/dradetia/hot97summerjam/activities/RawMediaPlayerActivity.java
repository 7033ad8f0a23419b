/*
 * Plays the raw "intro" video with media controls, keeping the screen on, and closes itself when
 * playback completes. The playback position is saved in instance state and restored by seeking
 * before start.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dradetia.hot97summerjam.R;

public class RawMediaPlayerActivity extends BaseFragmentActivity implements
		MediaPlayer.OnCompletionListener {

	private VideoView videoView;
	private MediaController mediaController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFlurryEventName("Media Player");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_player);

		videoView = (VideoView) findViewById(R.id.surface);

		Uri video = null;
		Resources resources = getResources();
		String videoPath;

		videoPath = "android.resource://" + getPackageName() + "/"
				+ resources.getIdentifier("intro", "raw", getPackageName());
		video = Uri.parse(videoPath);

		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setKeepScreenOn(true);
		videoView.setVideoURI(video);

		// Seeks to the saved position in milliseconds before starting, so playback resumes after
		// recreation.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("current_position")) {
			videoView.seekTo(savedInstanceState.getInt("current_position"));
		}
		videoView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("current_position", videoView.getCurrentPosition());
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		finish();
	}

}
