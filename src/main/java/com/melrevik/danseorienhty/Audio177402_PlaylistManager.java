package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running load, expand and save requests one at a time on a worker thread; each
 * status change is mirrored to shared preferences so other components can poll it, and results go
 * out as broadcasts.
 */
public class Audio177402_PlaylistManager extends IntentService {
	
	// |---------------------------------------------------------------------------------------|
	// | Constants -----------------------------------------------------------------------------|
	// |---------------------------------------------------------------------------------------|

	
	// Intent actions
	
	// Load playlist action
	private static final String ACTION_LOAD = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.action.LOAD";

	// Save playlist action
	private static final String ACTION_SAVE = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.action.SAVE";

	// Expand playlist action
	private static final String ACTION_EXPAND = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.action.EXPAND";
	
	// Cancel loading/expanding playlist action
	private static final String ACTION_CANCEL = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.action.CANCEL";

	
	// Intent extra data keys (extras)
	
	// Playlist status key
	public static final String EXTRA_PLAYLIST_STATUS = "com.melrevik.danseorienhty.PlaylistManager.extra.STATUS";

	// Playlist filename key
	public static final String EXTRA_FILENAME = "com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME";

	// File age key
	public static final String MAX_FILE_AGE_MILLISECS = "com.melrevik.danseorienhty.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Playlist (unique) ID key
	public static final String EXTRA_PLAYLIST_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.PLAYLIST_ID";

	// Playlist source files res-id (array) key
	public static final String EXTRA_FILES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.FILES_RES_ID";

	// Playlist track titles res-id (array) key
	public static final String EXTRA_TITLES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.TITLES_RES_ID";

	// Playlist track descriptions res-id (array) key
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Playlist track types res-id (array) key
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Flag key to save playlist after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrevik.danseorienhty.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent actions for broadcast
	
	// Playlist error broadcast action
	public static final String BROADCAST_ERROR = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.broadcast.ERROR";
	
    // Playlist loading succeeded broadcast action
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    // Playlist loading failed broadcast action
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Playlist expansion succeeded broadcast action
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Playlist saved broadcast action
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melrevik.danseorienhty.Audio177402.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Shared preferences file name
	private static final String SHARED_PREFERENCES_NAME = "com.melrevik.danseorienhty.Audio177402.PlaylistManager";

	// Shared preferences status key
	private static final String PREFERENCE_STATUS = "STATUS";

	// Default maximum playlist age (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static so the playlist outlives this service instance; load and expand replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never reset on this instance.
	 */
	private volatile boolean cancelled;

	public Audio177402_PlaylistManager() {
		super("Audio177402_PlaylistManager");
	}

	// Loads a playlist; returns null on error, staleness or cancellation
	private Playlist loadPlaylist(String filename, long fileMaxAgeMillis) {
		// Returns the loaded playlist, or null on error/cancel
		Playlist playlist = null;
		// Allocate a new PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		try {
			// Time is taken before loading, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();
			// Try to load the playlist
			loader.load(this, filename);
			// Cancelled or failed? The caller reports a cancel; a failure is an error
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			// Check age
			long fileAge = now - loader.timestamp;
			// A zero or negative maximum age turns off the staleness check.
			if (fileMaxAgeMillis > 0) {
				// A negative age means the file's timestamp is in the future; it counts as
				// stale too. Example: with the one-day default, a file written 90000000 ms ago
				// is stale.
				if (fileAge < 0 || fileAge > fileMaxAgeMillis) {
					// File is too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			// Extract the loaded playlist
			playlist = loader.getPlaylist(this);
			// Status = FRESH
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException ex) {
			// Neither error path sends a broadcast here; the caller reports a null result with
			// BROADCAST_PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the last status written by setStatus, possibly from another process or component;
	 * UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Access shared preferences
		SharedPreferences preferences = context.getSharedPreferences
				(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			// valueOf throws if the stored text matches no PlaylistStatus name.
			status = PlaylistStatus.valueOf(preferences.getString
				(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving, since an expansion may end
		// in a save.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If a save is ongoing, we let it finish its job
		if (status != PlaylistStatus.SAVING) {
			// Only the loader is spared during a save; a running expansion is still cancelled
			// below.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		// Stop service
		super.onDestroy();
	}
	
	// Saves a loaded playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			// Allocate a loader; with the playlist to be saved as param
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send playlist saved broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(intent);
	            return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached both on invalid input and on an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extract parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age for the playlist to be valid 
				final long fileMaxAgeMillis = intent.getLongExtra
					(MAX_FILE_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing filename is an error broadcast, not a NOT_LOADED one.
				if (filename != null && !"".equals(filename)) {
					// Try to load the playlist
					Playlist playlist = loadPlaylist(filename, fileMaxAgeMillis);
					// Cancelled?
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						// Cancellation wins even over a successfully loaded playlist, which is
						// then dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null) {
						// Success, send playlist loaded broadcast
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Override current playlist
			            currentPlaylist = playlist;
			            localIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(localIntent);
					} else {
						// Couldn't load playlist; send playlist loading failed broadcast
			        	Intent localIntent = new Intent();
			            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries why loading failed, e.g. STALE or NOT_FOUND, as set inside
			            // loadPlaylist.
			            localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
			            localIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			// ACTION_EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Extract parameters
				Playlist playlist = null, playlistBackup = currentPlaylist;
				if (playlistBackup != null) {
					final String playlistId = playlistBackup.id;
					// A missing extra gives id 0, which getStringArray rejects with an exception.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check; savePlaylist then reports the
					// error.
					boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistBackup.id);
						return;
					} else {
						// Expand playlist
						// First check loaded resources
				        Resources resources = getResources();
				        if (resources != null) {
				        	// Allocate an expander
				        	expander = new Playlist.PlaylistExpander(playlistBackup.id, playlistBackup.name);
				        	// Load strings
				        	String[] files = resources.getStringArray(filesResId);
				        	String[] titles = resources.getStringArray(titlesResId);
				        	String[] descriptions = resources.getStringArray(descriptionsResId);
				        	String[] trackTypes = resources.getStringArray(trackTypesResId);
				        	// Copy playlist properties
				        	expander.description = playlistBackup.description;
				        	expander.savedFilename = playlistBackup.savedFilename;
				        	expander.comment = playlistBackup.comment;
				        	expander.author = playlistBackup.author;
				        	// Expand
				        	playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
				        }
				    }
					// Cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Send playlist expanded broadcast
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Override current playlist
			            currentPlaylist = playlist;
			            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            sendBroadcast(localIntent);
						// Save after expansion?
						if (save) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Extract parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save current playlist
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued, so a cancel can reach work already
		// running on the worker thread.
		if (intent != null) {
			// Cancel?
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set flags
				cancelled = true;
				// Cancel loading/expanding
				if (loader != null) {
					// Cancel load to come
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Cancel expand to come
					expander.cancel();
				}
				// Stop service
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		// Set status
		this.status = status;
		// Access shared preferences
		SharedPreferences preferences = getSharedPreferences
				(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously so a status read right after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send playlist error broadcast
		Intent intent = new Intent();
		intent.setAction(Audio177402_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio177402_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio177402_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio177402_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
        sendBroadcast(intent);
	}

}
