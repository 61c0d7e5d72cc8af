/*
 * Shows a VideoView as the whole screen, starts the named file at once, and closes the activity
 * when playback ends or fails.
 */
package com.qualelor.starera91;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the file named by the "video_file_name" extra full screen, and finishes when it ends or
 * fails, so that Starera.onActivityResult(1, ...) runs.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setOnCompletionListener(mp -> finish());
		// Returning true marks the error as handled, so only this finish runs and the completion
		// listener is not called as well.
		video.setOnErrorListener((mp, what, extra) -> {
			finish();
			return true;
		});
		video.setVideoPath(getIntent().getStringExtra("video_file_name"));
		video.start();
	}
}
