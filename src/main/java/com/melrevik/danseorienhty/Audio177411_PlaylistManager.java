/*
 * Runs playlist work on an IntentService worker thread, one request at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand
 * before queueing. Requests share the static currentPlaylist, so EXPAND and SAVE act on whatever
 * the last successful LOAD or EXPAND left there. Each step records its status in a field and in
 * private shared preferences, where the static read methods find it, and ends with a success or
 * failure broadcast.
 */
package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177411_PlaylistManager extends IntentService {

	/**
	 * Kept in memory so broadcasts can include it; setStatus mirrors every change into
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single request and service instance; it is replaced by a successful
	 * LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * CANCEL sets this on the main thread and the worker thread reads it; volatile makes the write
     * visible. Nothing here sets it back to false, so later requests handled by the same instance
     * also report cancellation.
     */
    private volatile boolean cancelled;
	/**
	 * Both task fields are volatile so onDestroy and CANCEL can reach the running task from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader storageTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	public Audio177411_PlaylistManager() {
		super("Audio177411_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null if the load is cancelled, fails or is too old. In that case the status tells
	 * why: NOT_FOUND, ERROR_LOADING or STALE. If the loader reports cancelled without throwing,
	 * the status is left as LOADING for the caller to set.
	 */
	private Playlist loadPlaylist(String fileName, long acceptableAge) {
		// load the playlist from the given file
		Playlist playlist = null;
		// Stored in the field before loading starts, so a CANCEL that arrives during the load can
		// mark this loader.
		storageTask = new Playlist.PlaylistLoader();
		try {
			// take the current time before loading
			long now = System.currentTimeMillis();
			storageTask.load(this, fileName);
			// A cancelled load sets no status here; onHandleIntent checks for cancellation after
			// this returns.
			if (!storageTask.isCancelled() && !storageTask.isFailed()) {
				long age = now - storageTask.timestamp;
				// A zero or negative limit turns off the age check; otherwise the age must fall
				// within 0 to limit. With the default limit of 86,400,000 ms, a file stamped two
				// days earlier has an age of 172,800,000 and is STALE. A timestamp later than now
				// gives a negative age and is also STALE.
				if (acceptableAge <= 0L || (age >= 0L && age <= acceptableAge)) {
					playlist = storageTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (storageTask.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// yield NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// the storage task
			setStatus(PlaylistStatus.SAVING);
			storageTask = new Playlist.PlaylistLoader(playlist);
			try {
				storageTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// let's broadcast this success
				Intent intent = new Intent();
				intent.setAction("com.melrevik.danseorienhty.Audio177411.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Returning here keeps a successful save off the failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// we only get here if we failed to save the playlist for some reason
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This is the same file and key that readStatus uses. commit writes synchronously, so
		// other components see the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences("com.melrevik.danseorienhty.Audio177411.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		// let's broadcast this failure
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.Audio177411.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it with setStatus before calling this.
		intent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, and isSaving counts it as saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melrevik.danseorienhty.Audio177411.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// don't cancel the playlist loader while it is saving
		if (status != PlaylistStatus.SAVING && storageTask != null &&
				(storageTask.isPending() || storageTask.isRunning())) {
			// Writes the state field directly, in the same way CANCEL does.
			storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the current status is.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melrevik.danseorienhty.Audio177411.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so an empty name moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long acceptableAge = intent.getLongExtra("com.melrevik.danseorienhty.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					// The cancel check below runs before success is judged, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist came back. A cancelled expander
					// left over from an earlier EXPAND also counts.
					Playlist playlist = loadPlaylist(fileName, acceptableAge);
					// cancelled while loading?
					if (cancelled || ((storageTask != null && storageTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// let's broadcast this success
							Intent bIntent = new Intent();
							bIntent.setAction("com.melrevik.danseorienhty.Audio177411.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH from loadPlaylist, since success sets no
							// separate loaded status.
							currentPlaylist = playlist;
							bIntent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bIntent);
						} else {
							// let's broadcast this failure
							Intent bIntent = new Intent();
							bIntent.setAction("com.melrevik.danseorienhty.Audio177411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, set in
							// loadPlaylist.
							bIntent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.STATUS", status.name());
							bIntent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.melrevik.danseorienhty.Audio177411.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local variable so this request works on one playlist
				// throughout.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String playlistId = pl.id;
					// expand the raw audio files (IDs, titles, descriptions & track types loaded here)
					int resRawAudioFileNamesId = intent.getIntExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILES_RES_ID", 0);
					int resRawAudioTitlesId = intent.getIntExtra("com.melrevik.danseorienhty.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resRawAudioDescriptionsId = intent.getIntExtra("com.melrevik.danseorienhty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resRawAudioTrackTypesId = intent.getIntExtra("com.melrevik.danseorienhty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// save the expanded playlist after loading in the raw resources
					String playlistFile = intent.getStringExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME");
					// A missing filename gives null, which passes the empty-string test;
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra("com.melrevik.danseorienhty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// do the expansion using an expander
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a prior CANCEL costs no work.
					if (cancelled) {
						// let's broadcast this failure
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources res = getResources();
						// If there are no resources, expandedPlaylist stays null and the request
						// ends in ERROR_EXPANDING.
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(pl.id, pl.name);
							// Each ID must name a string-array resource; getStringArray throws
							// Resources.NotFoundException for an unknown ID, including the default
							// 0.
							String[] audioFiles = res.getStringArray(resRawAudioFileNamesId);
							String[] audioTitles = res.getStringArray(resRawAudioTitlesId);
							String[] audioDescriptions = res.getStringArray(resRawAudioDescriptionsId);
							String[] audioTrackTypes = res.getStringArray(resRawAudioTrackTypesId);
							// Folder, location, format and tag come from the source playlist, so
							// the expanded copy keeps them.
							expandTask.folder = pl.folder;
							expandTask.location = pl.location;
							expandTask.format = pl.format;
							expandTask.tag = pl.tag;
							expandedPlaylist = expandTask.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).toPlaylist();
						}
					}
					// cancelled while expanding?
					if (expandTask != null && expandTask.isCancelled()) {
						// let's broadcast this failure
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// let's broadcast this success
							Intent bIntent = new Intent();
							bIntent.setAction("com.melrevik.danseorienhty.Audio177411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before saving, so a
							// later SAVE also writes it.
							currentPlaylist = expandedPlaylist;
							bIntent.putExtra("com.melrevik.danseorienhty.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bIntent);
							if (savePlaylistAfterExpanding) {
								// The status then moves from EXPANDED to SAVING, and on to SAVED
								// or ERROR_SAVING.
								savePlaylist(expandedPlaylist, playlistFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist is loaded, so there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.melrevik.danseorienhty.Audio177411.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFile = intent.getStringExtra("com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME");
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFile);
			} else if ("com.melrevik.danseorienhty.Audio177411.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expansion that the worker thread is still running.
			if ("com.melrevik.danseorienhty.Audio177411.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (storageTask != null) {
	        		storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expandTask != null) {
	        		expandTask.cancel();
	        	}
	        	stopSelf();
			}
    	}
        // The superclass queues the intent for onHandleIntent, which also receives CANCEL intents
        // and ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

}
