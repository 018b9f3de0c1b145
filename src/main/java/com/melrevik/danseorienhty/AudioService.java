package com.melrevik.danseorienhty;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

// SKELETON: to be completed (issue 4)
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	enum State { Stopped, Preparing, Playing, Paused }

	enum AudioFocus { NoFocus, Focused }

	static final class AudioFocusHelper {
		boolean requestFocus(int stream) {
			return true;
		}
	}

	State state = State.Stopped;
	PlaybackControls player;
	AudioFocus focusState = AudioFocus.NoFocus;
	AudioFocusHelper audioFocus;

	abstract int getServiceType();
	abstract int getServiceKind();
	public abstract String getPlayAction();
	public abstract String getPauseAction();
	public abstract String getStopAction();
	public abstract String getSkipAction();
	public abstract String getRewindAction();
	protected abstract void onSourceChanged(String source);
	protected abstract void onProgressUpdate(String title, long duration);
	protected abstract void onPlaybackStarted();
	protected abstract void onPlaybackPaused();
	protected abstract void onPlaybackStopped();
	protected abstract void onPlaybackEnded();
	abstract void refreshFocusState();

	void setState(State state) {
		this.state = state;
	}

	void setNotificationText(String text) {
	}

	void updateNotification() {
	}

	String getTitle() {
		return "";
	}

	void play(Intent intent) {
	}

	void pause(boolean keepNotification) {
	}

	void skip() {
	}

	void stop() {
	}

	void rewind() {
	}

	void loadUrl(Intent intent) {
	}

	void pauseIfPlaying() {
	}

	void playIfPaused(Intent intent) {
	}
}
