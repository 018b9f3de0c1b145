/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome as a broadcast. A successful load or expand stores the result
 * in the static currentPlaylist. EXPAND and SAVE then work from that value, so a load (or
 * setCurrentPlaylist) must come first. Each status change is written both to a field and to shared
 * preferences, so the static query methods can read it from any context. Cancel requests are
 * handled in onStartCommand, which flags the service and stops the active loader or expander.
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

public class Audio177416_PlaylistManager extends IntentService  {
	/**
	 * Actions a client sets on the start Intent; onHandleIntent dispatches on them.
	 */
	static final String ACTION_LOAD = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the broadcasts sent back; the error and not-loaded broadcasts carry the status
	 * name under EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.melrevik.danseorienhty.Audio177416.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.melrevik.danseorienhty.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrevik.danseorienhty.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melrevik.danseorienhty.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.melrevik.danseorienhty.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.melrevik.danseorienhty.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared by all instances and callers; written by the loaded and expanded broadcasts and by
	 * setCurrentPlaylist, and read as the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel request, this stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    
    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    /**
     * Reads the persisted status rather than the field, so it works without a running instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		// This preference file name and the STATUS key must match those written in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.melrevik.danseorienhty.Audio177416.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	
		return status;
    }

    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }
    
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio177416_PlaylistManager() {
		super("Audio177416_PlaylistManager");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	// Cancel is handled here because onHandleIntent only sees queued intents after the
	    	// current job finishes on the single worker thread.
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		this.cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	            stopSelf();
	    	}
    	}
    	
    	// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no max age is given, a loaded playlist older than one day counts as stale.
				long maxAgePreferredMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips the loader and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgePreferredMillisecs);

					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							this.broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							this.broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist oldPlaylist = null;
				Resources resources = null;
				String id = null;

				// The static value is read once, so a later setCurrentPlaylist cannot change the
				// source halfway through the expansion.
				oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					
					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int [] resIds = {intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
									 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
									 intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
									 intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
									};
				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename, "".equals(null) is false, so the flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This checks before any resources are read; the return skips the remaining
					// branches.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
					else {
						resources = this.getResources();
						
						if (resources != null) {
							// The expander is stored in the field before expanding, so a cancel or
							// onDestroy can stop it mid-run.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							String [] filesResourceArray = resources.getStringArray(resIds[0]);
							String [] titlesResourceArray = resources.getStringArray(resIds[1]);
							String [] descriptionsResourceArray = resources.getStringArray(resIds[2]);
							String [] trackTypesResourceArray = resources.getStringArray(resIds[3]);
							
							// The expanded playlist keeps the old playlist's metadata; only the
							// track arrays come from resources.
							expander.description = oldPlaylist.description;
							expander.album = oldPlaylist.album;
							expander.artist = oldPlaylist.artist;
							expander.genre = oldPlaylist.genre;
							
							playlist = expander.expand(filesResourceArray, titlesResourceArray, 
										             descriptionsResourceArray, trackTypesResourceArray).toPlaylist();
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else {
						if (playlist != null) {
							// The status is set before broadcasting, so receivers that call
							// getStatus see EXPANDED; the broadcast also replaces currentPlaylist
							// with the expanded one.
							this.setStatus(PlaylistStatus.EXPANDED);
							this.broadcastPlaylistExpanded(playlist);

							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					id = null;
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			}
			
			else if  (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds; a null there gives ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader is left alone while the status is SAVING, so a save in progress is not cut off;
    	// otherwise a running or pending load is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isRunning() || loader.isPending()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

	/*
	 * Should be executed in a separate thread; background.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// The loader is stored in the field before load so onStartCommand can cancel it during the
		// read.
		loader = new Playlist.PlaylistLoader();

		try {
			// Age is measured from when the request started. With maxAge at one day (86400000) and
			// a timestamp two days old, age is 172800000 > 86400000, so the status is STALE and
			// null is returned. A timestamp in the future (age < 0) is also stale, and maxAge <= 0
			// turns the check off.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// A cancelled loader matches neither branch and leaves the status at LOADING;
			// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (loader.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (FileNotFoundException fileNotFound) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error flag lets the IOException path share the failure report below with nothing
		// else.
		boolean error = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Saving goes through a new loader that wraps the playlist; it replaces the field,
			// which is why onDestroy checks for SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
    		try {
    			loader.save(this, filename);
    			this.setStatus(PlaylistStatus.SAVED);
    			this.broadcastPlaylistSaved(filename);
    		} 
    		catch (IOException e) {
    			e.printStackTrace();
    			error = true;
    		}
		}
		
		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/*
	 * Keeps the status in memory and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = this.getSharedPreferences("com.melrevik.danseorienhty.Audio177416.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status already matches before any
				// following broadcast is sent.
				prefsEditor.commit();
			}
		}
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field, so callers must call setStatus before broadcastError
		// for the extra to be right.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		this.sendBroadcast(errorIntent);
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
	
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist itself is not put in the intent; receivers get it through
			// getCurrentPlaylist, so it is stored before sending.
			Audio177416_PlaylistManager.currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(loadedIntent);
		}
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

		this.sendBroadcast(notLoadedIntent);
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
	
			loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			Audio177416_PlaylistManager.currentPlaylist = playlist;
			// Only the id is sent; the playlist is read through getCurrentPlaylist.
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			this.sendBroadcast(loadedIntent);
		}
	}

	/*
	 * Should be executed in a separate thread; background.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();

		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		this.sendBroadcast(savedIntent);
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;

		PlaylistStatus status = Audio177416_PlaylistManager.getStatus(context);

		// EXPANDING also counts as loading, so with status EXPANDING, isLoading, isExpanding and
		// isSaving all return true.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}

		return loading;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio177416_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;

		PlaylistStatus status = Audio177416_PlaylistManager.getStatus(context);

		// EXPANDING counts as saving as well, since an expand request may end with a save.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}

		return saving;
	}
}
