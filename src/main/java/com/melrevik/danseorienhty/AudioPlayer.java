package com.melrevik.danseorienhty;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The MediaPlayer behind AudioService, loading an item's path and taking its controls.
 */
final class AudioPlayer implements PlaybackControls {
	final MediaPlayer mediaPlayer = new MediaPlayer();
	private final Context context;
	/**
	 * False from load() until the prepared callback. Every control depends on it.
	 */
	private boolean prepared;

	AudioPlayer(Context context, MediaPlayer.OnPreparedListener onPrepared, MediaPlayer.OnCompletionListener onCompletion) {
		this.context = context;
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		mediaPlayer.setOnPreparedListener(mp -> {
			// Set before the outer listener runs, so that listener may start playback at once.
			prepared = true;
			onPrepared.onPrepared(mp);
		});
		mediaPlayer.setOnCompletionListener(onCompletion);
	}

	// A path with a scheme (android.resource://, file://, http://) is a URI, any other a local file.
	void load(String path) throws IOException {
		// Cleared first, so no control runs while the player is being reset.
		prepared = false;
		// reset brings the player back to idle, the only state that accepts a new data source.
		mediaPlayer.reset();
		Uri uri = Uri.parse(path);
		if (uri.getScheme() != null)
			mediaPlayer.setDataSource(context, uri);
		else
			mediaPlayer.setDataSource(path);
		mediaPlayer.prepareAsync();
	}

	// MediaPlayer takes every control once prepared and none before.
	@Override
	public boolean isActionSupported(Action action) {
		return prepared;
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void stop() {
		mediaPlayer.stop();
	}

	@Override
	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void release() {
		mediaPlayer.release();
	}
}
