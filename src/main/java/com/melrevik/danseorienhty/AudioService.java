package com.melrevik.danseorienhty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * Plays one AudioItem at a time for its subclass's actions, in the foreground while it plays, and
 * broadcasts each change of state with the item.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	static final String BROADCAST_STATE_CHANGED = "com.melrevik.danseorienhty.broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = "com.melrevik.danseorienhty.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.melrevik.danseorienhty.extra.CURRENT_ITEM";
	private static final String CHANNEL_ID = "playback";
	/**
	 * A fixed id, so each updateNotification replaces the one notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	enum State { Stopped, Preparing, Playing, Paused }

	enum AudioFocus { NoFocus, Focused }

	// Asks for focus on a stream and gives it back; losing it pauses the sound.
	final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = getSystemService(AudioManager.class);

		boolean requestFocus(int stream) {
			return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int change) {
			// Negative changes are the losses, transient or not. Gains are ignored, so the sound
			// stays paused until it is played again.
			if (change < 0) {
				focusState = AudioFocus.NoFocus;
				// false, so the notification is removed with the foreground.
				pause(false);
			}
		}
	}

	State state = State.Stopped;
	/**
	 * Null before the first load and again after stop().
	 */
	AudioPlayer player;
	AudioFocus focusState = AudioFocus.NoFocus;
	AudioFocusHelper audioFocus;
	private AudioItem item;
	private String notificationText;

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

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocus = new AudioFocusHelper();
		// A channel must exist before any notification is posted. Creating the same channel again
		// changes nothing.
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
				CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
	}

	// Applies the state to the player, calls its hook and tells the receivers.
	void setState(State state) {
		// Set before the hooks run, so they read the new state.
		this.state = state;
		switch (state) {
			// Playing and Paused expect a player; only Stopped checks for null.
			case Playing:
				player.start();
				onPlaybackStarted();
				break;
			case Paused:
				player.pause();
				onPlaybackPaused();
				break;
			case Stopped:
				// Before prepare, stop() is skipped.
				if (player != null && player.isActionSupported(PlaybackControls.Action.STOP))
					player.stop();
				onPlaybackStopped();
				break;
			default:
				break;
		}
		// Every change is broadcast, Preparing included. The launcher shows its panel on Playing
		// and hides it on Stopped.
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_CURRENT_ITEM, item));
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	// Shows the notification and keeps the service in the foreground while it plays.
	void updateNotification() {
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.addAction(action(android.R.drawable.ic_media_pause, R.string.playback_pause, getPauseAction()))
				.addAction(action(android.R.drawable.ic_menu_close_clear_cancel, R.string.playback_stop, getStopAction()))
				.build();
		// When the service is already in the foreground, this only replaces the notification.
		startForeground(NOTIFICATION_ID, notification);
	}

	private Notification.Action action(int icon, int label, String action) {
		// Request code 0 for both actions. The intents differ by action, so each gets its own
		// PendingIntent.
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(label), intent).build();
	}

	String getTitle() {
		return item.title;
	}

	// The loaded item carries on (resumed when paused); any other item is loaded and played.
	void play(Intent intent) {
		AudioItem next = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
		// The same path counts as the same item, and a null item means carry on. A stopped service
		// always loads.
		if (state != State.Stopped && (next == null || next.path.equals(item.path))) {
			// A playing item is left alone. A paused one resumes only with focus.
			if (state == State.Paused && hasFocus()) {
				setState(State.Playing);
				updateNotification();
			}
		} else
			load(next);
	}

	private boolean hasFocus() {
		// The subclass brings focusState up to date before it is read.
		refreshFocusState();
		return focusState == AudioFocus.Focused;
	}

	// Nothing plays without audio focus; onPrepared starts the loaded item.
	private void load(AudioItem next) {
		// Without focus the request is dropped and the current item is kept.
		if (!hasFocus())
			return;
		// Set before Preparing is broadcast, so the broadcast carries the new item.
		item = next;
		if (player == null)
			player = new AudioPlayer(this, this, mp -> {
				onPlaybackEnded();
				stop();
			});
		setState(State.Preparing);
		onSourceChanged(next.path);
		try {
			player.load(next.path);
		} catch (IOException e) {
			// A source that cannot be set stops everything, as a finished sound does.
			stop();
		}
	}

	// A kept notification stays on screen but the service leaves the foreground.
	void pause(boolean keepNotification) {
		if (state != State.Playing)
			return;
		setState(State.Paused);
		stopForeground(keepNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
	}

	// Plays the item after the current one in the current playlist; the first after the last, or
	// when the current one is not in it.
	void skip() {
		List<AudioItem> items = Audio177402_PlaylistManager.getCurrentPlaylist().items;
		// With 3 items and the current one at index 2, next is (2 + 1) % 3 = 0. If a path repeats,
		// the last match wins.
		int next = 0;
		for (int i = 0; i < items.size(); i++)
			if (item != null && items.get(i).path.equals(item.path))
				next = (i + 1) % items.size();
		load(items.get(next));
	}

	void stop() {
		// Stopped is broadcast while the player still exists, so setState can stop it before it is
		// released.
		setState(State.Stopped);
		if (player != null) {
			player.release();
			player = null;
		}
		if (focusState == AudioFocus.Focused) {
			audioFocus.abandonFocus();
			focusState = AudioFocus.NoFocus;
		}
		stopForeground(STOP_FOREGROUND_REMOVE);
		// The service ends itself once nothing plays.
		stopSelf();
	}

	void rewind() {
		// Before prepare, the rewind is skipped.
		if (player != null && player.isActionSupported(PlaybackControls.Action.SEEK_TO))
			player.seekTo(0);
	}

	void loadUrl(Intent intent) {
		Uri uri = intent.getData();
		// The URI's last segment serves as both name and title, and the description is empty.
		load(new AudioItem(uri.getLastPathSegment(), uri.getLastPathSegment(), "", uri.toString()));
	}

	// pause() acts only while playing.
	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		// Only a paused service takes this. A stopped or playing one ignores it.
		if (state == State.Paused)
			play(intent);
	}
}
