/*
 * Shows the music playlist and turns a tap into a download followed by playback. On create it
 * binds AudioCacheService, registers one receiver for both playlist-manager and cache broadcasts,
 * and asks the playlist manager to LOAD the saved playlist. A NOT_LOADED answer makes it EXPAND
 * the music resource arrays and save them, and LOADED or EXPANDED refill items. A tap asks the
 * cache to download the track's URI; the ALREADY_IN_CACHE or DOWNLOADED answer, when marked for
 * autoplay, starts SoundboardService on the cached file. The long-press menu acts on the row in
 * selection, and its Info entry chains TrackLoader's load and readInfo, with dialog 2 showing the
 * info fields.
 */
package com.melrevik.danseorienhty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The music screen: the tracks of its playlist, downloaded into AudioCacheService's cache on a tap
 * and played from there through SoundboardService. A long press on a track opens Info, Delete and
 * Cancel for it.
 */
public class Audio177411 extends Activity {
	/**
	 * Names the playlist in broadcasts and, with "_cache.dat" appended, the cache file, so "music"
	 * gives "music_cache.dat".
	 */
	static final String PLAYLIST_ID = "music";
	/**
	 * A broadcast carrying this name in EXTRA_FILENAME counts as this screen's, as does one
	 * carrying PLAYLIST_ID.
	 */
	static final String PLAYLIST_FILE = "music_playlist.dat";
	/**
	 * Prefixes: each action or extra name is a prefix plus a suffix such as "LOAD", "DOWNLOADED"
	 * or "FROM_URI", so they must match the senders' strings exactly.
	 */
	static final String MANAGER_ACTION = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.action.";
	static final String CACHE_BROADCAST = "com.melrevik.danseorienhty.AudioCache.broadcast.";
	static final String EXTRA = "com.melrevik.danseorienhty.extra.";

	String loadMessage;
	/**
	 * Info of the track last read; onPrepareDialog copies these into dialog 2, and artist, album,
	 * comment and extra may be null.
	 */
	String infoTitle, infoArtist, infoAlbum, infoComment, infoExtra, infoDescription;
	/**
	 * Cleared when dialog 2 is dismissed.
	 */
	boolean trackInfoShown;

	final List<AudioItem> items = new ArrayList<>();
	// The row of the last long press: Info, Delete and Cancel act on it
	int selection = -1;
	/**
	 * Copy of selection, kept by saveState and put back by restoreState.
	 */
	private int savedSelection = -1;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the row view, download and
	 * the context menu check for that.
	 */
	AudioCacheService cache;
	/**
	 * Joined to an item's path to give the URI the cache keys on.
	 */
	private String baseUrl;
	private ArrayAdapter<AudioItem> adapter;
	/**
	 * Inflated in onCreateDialog(2) and written again by onPrepareDialog each time the dialog
	 * shows.
	 */
	private View infoView;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to a ServiceBinder of AudioCacheService; any other binder type
			// throws ClassCastException here.
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Any status change redraws the rows, so each second line shows the new status.
			cache.setListener((fromURI, status) -> adapter.notifyDataSetChanged());
			// The cache file follows the playlist
			cache.switchCache(PLAYLIST_ID + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The launcher asks the same playlist manager for its own playlist
			boolean ours = PLAYLIST_FILE.equals(intent.getStringExtra(Audio177402_PlaylistManager.EXTRA_FILENAME))
					|| PLAYLIST_ID.equals(intent.getStringExtra(Audio177402_PlaylistManager.EXTRA_PLAYLIST_ID));
			// No saved playlist: a fresh current playlist is set and the manager builds it from
			// the four music arrays, saving it to PLAYLIST_FILE.
			if (Audio177402_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action) && ours) {
				Audio177402_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.music_playlist_name)));
				startService(new Intent(MANAGER_ACTION + "EXPAND", null, Audio177411.this, Audio177402_PlaylistManager.class)
						.putExtra(Audio177402_PlaylistManager.EXTRA_FILES_RES_ID, R.array.music_files)
						.putExtra(Audio177402_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.music_titles)
						.putExtra(Audio177402_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.music_descriptions)
						.putExtra(Audio177402_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.music_track_types)
						.putExtra(Audio177402_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
						.putExtra(Audio177402_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else if ((Audio177402_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Audio177402_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) && ours) {
				// Replaced rather than appended, so repeated LOADED or EXPANDED broadcasts do not
				// duplicate rows.
				items.clear();
				items.addAll(Audio177402_PlaylistManager.getCurrentPlaylist().items);
				adapter.notifyDataSetChanged();
			} else if ((CACHE_BROADCAST + "ALREADY_IN_CACHE").equals(action) || (CACHE_BROADCAST + "DOWNLOADED").equals(action)) {
				// Only an answer marked for autoplay plays; track gives null for a URI that is not
				// in the list, and play then does nothing.
				if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
					play(track(intent.getStringExtra(EXTRA + "FROM_URI")), intent.getStringExtra(EXTRA + "TO_PATH"));
				}
			} else if ((CACHE_BROADCAST + "DELETED").equals(action)) {
				AudioItem item = track(intent.getStringExtra(EXTRA + "FROM_URI"));
				// With no matching track the toast gets an empty title.
				Toast.makeText(Audio177411.this, getString(R.string.music_deleted, item != null ? item.title : ""), Toast.LENGTH_SHORT).show();
			} else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
				// The cache puts the error's text in ERROR_MESSAGE; FILE names the track, not the fault
				String message = orEmpty(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				Toast.makeText(Audio177411.this, getString(R.string.music_error, message), Toast.LENGTH_LONG).show();
			} else if ((CACHE_BROADCAST + "LOADED").equals(action)) {
				// The cache map was read from disk, so any row's status may differ now.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored statically for code without an Activity, such as AudioCacheMap.getCacheDirPath.
		InterstitialHelperBase.appContext = getApplicationContext();
		setContentView(R.layout.music);
		baseUrl = getString(R.string.music_base_url);

		// Indexed by the CacheItem.Status ordinal, so the array needs one label per status in enum
		// order.
		final String[] labels = getResources().getStringArray(R.array.music_status);
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				AudioItem item = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) row.findViewById(android.R.id.text2))
						.setText(cache != null ? labels[cache.getStatus(uri(item)).ordinal()] : "");
				return row;
			}
		};
		ListView list = findViewById(R.id.music_list);
		list.setAdapter(adapter);
		// A tap starts a download of that row's track.
		list.setOnItemClickListener((parent, view, position, id) -> download(items.get(position)));
		// Only records the row; the menu items read it later.
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			selection = position;
			// Not consumed, so the context menu opens
			return false;
		});
		registerForContextMenu(list);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {Audio177402_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audio177402_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio177402_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				CACHE_BROADCAST + "ALREADY_IN_CACHE", CACHE_BROADCAST + "DOWNLOADED", CACHE_BROADCAST + "DELETED",
				CACHE_BROADCAST + "ERROR", CACHE_BROADCAST + "LOADED"}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU); earlier versions take the
		// two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// Binding and LOAD start together, so playlist broadcasts can arrive before cache is set.
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(new Intent(MANAGER_ACTION + "LOAD", null, this, Audio177402_PlaylistManager.class)
				.putExtra(Audio177402_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// The listener is cleared before unbinding so the service stops calling into this
		// activity's adapter.
		unregisterReceiver(receiver);
		if (cache != null) {
			cache.setListener(null);
		}
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * A base of "B/" and a path of "a.mp3" give "B/a.mp3".
	 */
	String uri(AudioItem item) {
		return baseUrl + item.path;
	}

	// A tap: the cache answers with ALREADY_IN_CACHE or, once downloaded, DOWNLOADED; both play
	void download(AudioItem item) {
		// A false answer becomes a no-network toast; with cache still null the tap does nothing.
		if (cache != null && !cache.download(uri(item), false, true)) {
			Toast.makeText(this, R.string.music_no_network, Toast.LENGTH_LONG).show();
		}
	}

	// The track downloaded from fromURI, null when the list holds none
	AudioItem track(String fromURI) {
		// Linear scan; the first item whose URI matches wins.
		for (AudioItem item : items) {
			if (uri(item).equals(fromURI)) {
				return item;
			}
		}
		return null;
	}

	// Plays the track from its cached file
	void play(AudioItem item, String toPath) {
		if (item != null) {
			// The same track with the cached file's path in place of the remote one, so playback
			// reads the local copy.
			AudioItem cached = new AudioItem(item.name, item.title, item.description, toPath);
			startService(Audio177416.soundboardIntent(this, "PLAY", cached));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.music_track, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The list may have been refilled since the long press, or the cache unbound, so a stale
		// or missing row returns false.
		if (cache == null || selection < 0 || selection >= items.size()) {
			return false;
		}
		AudioItem item = items.get(selection);
		int id = menuItem.getItemId();
		if (id == R.id.music_info) {
			// Dialog 3 waits while the track is found in the cache and its info read
			showDialog(3);
			// The callback carries the item and the activity, so onTrackLoaded can start the next
			// stage.
			new TrackLoader(this, cache, baseUrl).load(item, new TrackLoadCallback(this, item), new TrackInfoErrorRunnable(this));
		} else if (id == R.id.music_delete) {
			cache.deleteCachedFile(uri(item));
		} else if (id == R.id.music_cancel) {
			cache.cancelDownload(uri(item));
		} else {
			return false;
		}
		return true;
	}

	void onTrackLoaded(AudioItem item, LoadedTrack track) {
		// Second stage of Info: the loaded track's info is read, with item passed on for the
		// callback and runnable.
		new TrackLoader(this, cache, baseUrl).readInfo(track, new TrackInfoCallback(this, item), new ShowTrackInfoRunnable(this, item));
	}

	// Keeps the chosen row while the info is filled in
	void saveState() {
		savedSelection = selection;
	}

	void restoreState() {
		selection = savedSelection;
	}

	// Points the selection at the row of the track whose info is shown
	void resolveSelection() {
		// Matched by title, so with duplicate titles the first row wins; with no match selection
		// is left as it was.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).title.equals(infoTitle)) {
				selection = i;
				return;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			// Dialog 3, the wait shown while track info loads.
			ProgressDialog wait = new ProgressDialog(this);
			wait.setMessage(getString(R.string.music_wait));
			return wait;
		}
		if (id == 2) {
			infoView = getLayoutInflater().inflate(R.layout.music_info, null);
			Dialog info = new AlertDialog.Builder(this).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
			// Resets trackInfoShown however the dialog closes.
			info.setOnDismissListener(dialog -> trackInfoShown = false);
			return info;
		}
		return super.onCreateDialog(id);
	}

	// Dialog 2 is made once and filled with the current info each time it shows
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((TextView) infoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) infoView.findViewById(R.id.info_artist)).setText(getString(R.string.music_info_artist, orEmpty(infoArtist)));
			((TextView) infoView.findViewById(R.id.info_album)).setText(getString(R.string.music_info_album, orEmpty(infoAlbum)));
			((TextView) infoView.findViewById(R.id.info_comment)).setText(getString(R.string.music_info_comment, orEmpty(infoComment)));
			((TextView) infoView.findViewById(R.id.info_extra)).setText(orEmpty(infoExtra));
			((TextView) infoView.findViewById(R.id.info_description)).setText(infoDescription);
		}
	}

	// A track may hold some fields and not others
	static String orEmpty(String text) {
		return text != null ? text : "";
	}
}
