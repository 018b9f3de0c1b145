/*
 * Runs the launcher's soundboard: it loads the bundled playlist through the playlist manager,
 * lists its titles, and sends PLAY, PAUSE or STOP intents to SoundboardService. The receiver shows
 * or hides the control panel from AudioService state broadcasts, builds this playlist from
 * resource arrays on NOT_LOADED and refills the list on its LOADED or EXPANDED answers. It also
 * sets up the shared interstitial helper, so the music button can show an ad before opening
 * Audio177411. A long press shows wait dialog 3 and runs TrackLoader's load then readInfo, and the
 * info fields feed setTextViews for dialog 2.
 */
package com.melrevik.danseorienhty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a soundboard of the bundled sounds, its playback controls and the sounds' info.
 */
public class Audio177416 extends Activity {
	/**
	 * This name and PLAYLIST_ID tell this screen's playlist broadcasts apart from the music
	 * screen's, which uses the same manager.
	 */
	static final String PLAYLIST_FILE = "soundboard.playlist";
	static final String PLAYLIST_ID = "soundboard";
	/**
	 * soundboardIntent appends PLAY, PAUSE or STOP to this prefix.
	 */
	static final String SOUNDBOARD_ACTION = "com.melrevik.danseorienhty.soundboard.action.";

	// Set by AudioTrackCallback when a track cannot be loaded
	String errorText;
	// The info dialog's fields, shown by setTextViews
	String audioName, artist, album, genre, comment, filePath;
	/**
	 * Chooses the text updateLoopView puts in loopView.
	 */
	boolean hasTrackInfo;

	/**
	 * Kept in step with the adapter's titles by showPlaylist, so one row position indexes both.
	 */
	final List<AudioItem> items = new ArrayList<>();
	ArrayAdapter<String> adapter;
	SlidingPanel panel;
	View infoView;
	TextView nameView, artistView, albumView, genreView, commentView, pathView, loopView;

	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The music screen asks the same playlist manager for its own playlist
			boolean ours = PLAYLIST_FILE.equals(intent.getStringExtra(Audio177402_PlaylistManager.EXTRA_FILENAME))
					|| PLAYLIST_ID.equals(intent.getStringExtra(Audio177402_PlaylistManager.EXTRA_PLAYLIST_ID));
			// Checked before the ownership test, since state broadcasts carry no playlist extras
			// and ours is false for them.
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				// The panel goes when playback stops and comes back when a sound plays
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				// Preparing and Paused leave the panel as it is.
				if (AudioService.State.Stopped.name().equals(state))
					panel.hide();
				else if (AudioService.State.Playing.name().equals(state))
					panel.show();
			} else if (!ours) {
				// Playlist broadcasts for another screen's playlist stop here.
				return;
			} else if (Audio177402_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist (or a stale one): build it from the arrays and save it
				Audio177402_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.soundboard_name)));
				startService(playlistIntent("EXPAND")
						.putExtra(Audio177402_PlaylistManager.EXTRA_FILES_RES_ID, R.array.soundboard_files)
						.putExtra(Audio177402_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.soundboard_titles)
						.putExtra(Audio177402_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.soundboard_descriptions)
						.putExtra(Audio177402_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.soundboard_track_types)
						.putExtra(Audio177402_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// LOADED or EXPANDED for this playlist.
				showPlaylist(Audio177402_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundboard);
		// The static context and the helper's receiver are set before AdManager.helper builds the
		// helper and loads its first ad.
		InterstitialHelperBase.appContext = getApplicationContext();
		InterstitialHelperBase.registerReceiver(getApplicationContext());
		// Loads the first ad, so one is ready when the music screen is asked for
		AdManager.helper(this);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.sounds);
		list.setAdapter(adapter);
		// The row's item rides in EXTRA_CURRENT_ITEM.
		list.setOnItemClickListener((parent, view, position, id) -> startService(soundboardIntent(this, "PLAY", items.get(position))));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(items.get(position));
			// Consumed, so no click follows the long press.
			return true;
		});
		panel = findViewById(R.id.panel);
		// Pause and stop carry a null item.
		findViewById(R.id.pause).setOnClickListener(v -> startService(soundboardIntent(this, "PAUSE", null)));
		findViewById(R.id.stop).setOnClickListener(v -> startService(soundboardIntent(this, "STOP", null)));
		// The helper is made with RUN_ON_COMPLETE_OR_CANCEL, so the music screen opens whether the
		// ad completes or is cancelled.
		findViewById(R.id.music).setOnClickListener(v -> AdManager.helper(this).tryShow(this,
				() -> startActivity(new Intent(this, Audio177411.class))));

		// Inflated once; dialog 2 uses this view, so setTextViews and clearTextViews write
		// straight into the dialog.
		infoView = getLayoutInflater().inflate(R.layout.track_info, null);
		nameView = infoView.findViewById(R.id.info_name);
		artistView = infoView.findViewById(R.id.info_artist);
		albumView = infoView.findViewById(R.id.info_album);
		genreView = infoView.findViewById(R.id.info_genre);
		commentView = infoView.findViewById(R.id.info_comment);
		pathView = infoView.findViewById(R.id.info_path);
		loopView = infoView.findViewById(R.id.info_loop);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(Audio177402_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio177402_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio177402_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);
		startService(playlistIntent("LOAD"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Undoes the helper receiver registered in onCreate.
		InterstitialHelperBase.unregisterReceiver(getApplicationContext());
		super.onDestroy();
	}

	Intent playlistIntent(String action) {
		// The same prefix as Audio177411's MANAGER_ACTION, and each request names this screen's
		// playlist file.
		return new Intent("com.melrevik.danseorienhty.Audio177402.PlaylistManager.action." + action, null, this,
				Audio177402_PlaylistManager.class).putExtra(Audio177402_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
	}

	// An action for SoundboardService with the item it acts on, if any; the music screen and the
	// interstitial send theirs through here too
	static Intent soundboardIntent(Context context, String action, AudioItem item) {
		// item is null for PAUSE and STOP.
		return new Intent(SOUNDBOARD_ACTION + action, null, context, SoundboardService.class)
				.putExtra(AudioService.EXTRA_CURRENT_ITEM, item);
	}

	void showPlaylist(Playlist playlist) {
		// Both are cleared so positions in items and adapter line up.
		items.clear();
		adapter.clear();
		for (AudioItem item : playlist.items) {
			items.add(item);
			adapter.add(item.title);
		}
	}

	// Shows the wait dialog while the sound is loaded and its info read
	void showTrackInfo(AudioItem item) {
		// Dialog 3 is the wait shown while the sound loads; the callbacks receive this activity
		// and the item.
		showDialog(3);
		new TrackLoader(this).load(item, new AudioTrackCallback(this, item), new AudioTrackErrorRunnable(this));
	}

	void onTrackLoaded(AudioItem item, LoadedTrack track) {
		new TrackLoader(this).readInfo(track, new AudioTrackInfoListener(this, item), new AudioTrackRunnable(this, item));
	}

	void clearTextViews() {
		// Blanks six fields; loopView is set apart by updateLoopView.
		for (TextView view : new TextView[] {nameView, artistView, albumView, genreView, commentView, pathView})
			view.setText("");
	}

	void setTextViews() {
		nameView.setText(getString(R.string.info_name, audioName));
		// Artist, album and genre may be null and show as empty; name, comment and path are
		// formatted as held.
		artistView.setText(getString(R.string.info_artist, Audio177411.orEmpty(artist)));
		albumView.setText(getString(R.string.info_album, Audio177411.orEmpty(album)));
		genreView.setText(getString(R.string.info_genre, Audio177411.orEmpty(genre)));
		commentView.setText(getString(R.string.info_comment, comment));
		pathView.setText(getString(R.string.info_path, filePath));
	}

	// Tells in the info dialog whether the track info is present
	void updateLoopView() {
		loopView.setText(hasTrackInfo ? R.string.info_present : R.string.info_absent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Made once by the Activity and reused, showing whatever infoView's fields hold at the
		// time.
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3) {
			ProgressDialog wait = new ProgressDialog(this);
			wait.setMessage(getString(R.string.loading_track_info));
			// Indeterminate, since no progress amount is known while loading.
			wait.setIndeterminate(true);
			return wait;
		}
		return super.onCreateDialog(id);
	}
}
