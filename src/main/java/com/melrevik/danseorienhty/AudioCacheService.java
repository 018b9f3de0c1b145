/*
 * Android service that keeps a map of audio download records keyed by source URI and starts
 * separate services to download files and to load or save that map to a named file. Store calls
 * are forwarded to the current map, and defaults are returned once onDestroy has set it to null.
 * Receivers registered in onCreate follow the replies from those services, update the map and
 * rebroadcast the outcome under AudioCache actions. Switching cache files happens in order: the
 * loaded file is saved first, and the pending file is loaded only after the saver reports back. A
 * LOADED reply replaces the whole map with the one parceled in it.
 */
package com.melrevik.danseorienhty;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
	 * checks in onCreate keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the file the current map came from, set only by a LOADED reply; switchCache compares
	 * against it and onDestroy saves to it.
	 */
	private String loadedFile = "";
	/**
	 * Name of the file whose load is in flight; loader replies for any other name are ignored, and
	 * an empty value means no load is running.
	 */
	private String loadingFile;
	/**
	 * Name of the file whose save is in flight; saver replies must match it, and saveCache skips a
	 * second request for the same name.
	 */
	private String savingFile;
	/**
	 * File to load once the in-flight save reports back; an empty string means nothing is waiting.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	
	/**
	 * Starts as an empty map, is replaced by the map from a LOADED reply, and is set to null in
	 * onDestroy, which is the case the null checks below guard.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Outside listener that receives each status change after it has been broadcast.
	 */
	private AudioCacheStore.StatusListener listener;

	private final Handler handler = new Handler();

	public AudioCacheService()
	{
	}

	/**
	 * Each store method from here to setListener forwards to the current map, and does nothing or
	 * returns an empty default when the map is null.
	 */
	@Override
	public final void setItemSize(String fromURI, int contentLength)
	{
		if (cache != null)
		{
			cache.setItemSize(fromURI, contentLength);
		}
	}

	@Override
	public final void setItemStatusAndSize(String fromURI, int contentLength, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setItemStatusAndSize(fromURI, contentLength, status);
		}
	}

	@Override
	public final void setStatus(String fromURI, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(fromURI, status);
		}
	}

	@Override
	public final void setFilePath(String fromURI, String toPath)
	{
		if (cache != null)
		{
			cache.setFilePath(fromURI, toPath);
		}
	}

	@Override
	public final void setComplete(String fromURI, boolean complete)
	{
		if (cache != null)
		{
			cache.setComplete(fromURI, complete);
		}
	}

	@Override
	public final boolean contains(String fromURI)
	{
		return cache != null && cache.contains(fromURI);
	}

	@Override
	public final boolean isCached(String fromURI)
	{
		return cache != null && cache.isCached(fromURI);
	}

	@Override
	public final CacheItem getItem(String fromURI)
	{
		return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
	}

	@Override
	public final CacheItem.Status getStatus(String fromURI)
	{
		return cache != null ? cache.getStatus(fromURI) : CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(final String fromURI)
	{
		return cache != null ? cache.getPath(fromURI) : "";
	}

	@Override
	public final String getFileName(String fromURI)
	{
		return cache != null ? cache.getFileName(fromURI) : "";
	}

	@Override
	public final String generateFileName(String fromURI)
	{
		return cache != null ? cache.generateFileName(fromURI) : "";
	}

	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(AudioCacheStore.StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns true if the file is already cached on disk or a download was started. Returns false
	 * for a null or empty URI, a null map, or no network. A cached entry whose file has gone from
	 * disk falls through to a fresh download.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoplay)
	{
		if (cache == null || uri == null || uri.length() == 0)
		{
			return false;
		}

		if (!overwrite && cache.isCached(uri))
		{
			final String file = cache.getPath(uri);
			// The isCached flag alone is not enough; the file must also exist, so a deleted file
			// is downloaded again.
			if (new File(file).exists())
			{
				// On a cache hit the entry goes straight to READY and ALREADY_IN_CACHE is
				// broadcast with the path and the autoplay flag, so no downloader is started.
				cache.setStatus(uri, CacheItem.Status.READY);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.melrevik.danseorienhty.extra.TO_PATH", file);
				broadcastIntent.putExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", autoplay);

				this.sendBroadcast(broadcastIntent);

				return true;
			}
		}

		// The network is checked only after the cache-hit path, so a file already on disk is still
		// reported while offline.
		if (!NetworkUtils.isAvailable())
		{
			return false;
		}
		// QUEUED is set before the downloader starts; the downloader's DOWNLOADING reply later
		// moves it on.
		cache.setStatus(uri, CacheItem.Status.QUEUED);

		// Make sure download dir exists
		new File(cache.getCacheDirPath()).mkdirs();

		// The generated name is stored in the entry first, so the getPath call below reads the
		// path for this download.
		String filename = cache.generateFileName(uri);
		cache.setFilePath(uri, filename);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", uri);
		intent.putExtra("com.melrevik.danseorienhty.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("com.melrevik.danseorienhty.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.melrevik.danseorienhty.extra.OVERWRITE", false);

		// text/html is sent to the downloader as the only unacceptable MIME type for this request.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.melrevik.danseorienhty.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		this.startService(intent);

		return true;
	}

	/**
	 * Returns true as soon as the checks pass, before any deletion finishes. The result arrives
	 * later through the callback, which broadcasts DELETED or an error. Network availability is
	 * one of the required conditions, along with a non-empty URI and a cached entry.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri))
		{
			final String path = cache.getPath(uri);

			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					DeleteTask.DeleteCallback deleteCallback = new DeleteTask.DeleteCallback()
					{
						@Override
						public final void onResult(boolean deleted)
						{
							// After a successful delete, the entry is marked incomplete and READY,
							// then DELETED is broadcast with the URI and the old path.
							if (deleted)
							{
								setComplete(uri, false);
								setStatus(uri, CacheItem.Status.READY);
								broadcastDeleted(uri, path);
							}
							else
							{
								// The error text is the unable_to_delete_file string resource,
								// formatted with the path.
								broadcastError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					};

					DeleteTask deleteTask = new DeleteTask(deleteCallback);
					deleteTask.execute(path);
				}
				else
				{
					// The file is already gone, so the entry is reset the same way as after a
					// delete, but no broadcast is sent.
					cache.setComplete(uri, false);
					cache.setStatus(uri, CacheItem.Status.READY);
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Only a DOWNLOADING entry sends CANCEL to FileDownloader, and entries in any other status are
	 * left alone. The move to CANCELLED comes later, through the downloader's CANCELLED reply.
	 */
	public final void cancelDownload(final String uri)
	{
		if (cache == null || uri == null || uri.length() == 0)
		{
			return;
		}

		final CacheItem.Status status = cache.getStatus(uri);

		if (status == CacheItem.Status.QUEUED)
		{
			// Queued downloads are left alone
			return;
		}

		if (status == CacheItem.Status.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.melrevik.danseorienhty.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", uri);
			this.startService(cancelIntent);
		}
	}

	/**
	 * With nothing loaded, the file is loaded directly. If a different file is loaded, it is saved
	 * and the new name waits in pendingFile. For example, with loadedFile "a.dat",
	 * switchCache("b.dat") sets pendingFile to "b.dat" and saves a.dat, and the saver reply for
	 * a.dat then calls loadCache("b.dat"). Asking for the file already loaded clears pendingFile.
	 */
	public final void switchCache(final String filename)
	{
		if (filename.length() == 0)
		{
			return;
		}

		// loadedFile stays empty while a first load is still in flight, so a repeat call lands in
		// loadCache, which ignores the name already loading.
		if (loadedFile == null || loadedFile.length() == 0)
		{
			loadCache(filename);
		}
		else
		{
			if (!filename.equals(loadedFile))
			{
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Each broadcast helper builds an implicit intent in the DEFAULT category, so listeners match
	 * it on action and category.
	 */
	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", fromURI);
		intent.putExtra("com.melrevik.danseorienhty.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", fromURI);
		intent.putExtra("com.melrevik.danseorienhty.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FROM_URI", fromURI);
		intent.putExtra("com.melrevik.danseorienhty.extra.TO_PATH", toPath);
		intent.putExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Error with an empty FILE extra and no ERROR_MESSAGE, used when the failing operation
	 * supplies no text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILE", "");
		sendBroadcast(intent);
	}

	// Sends the given text in the FILE extra
	final void broadcastError(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * The URI goes in the FILE extra and the text in ERROR_MESSAGE, matching the downloader's
	 * error reply.
	 */
	final void broadcastError(String fromURI, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILE", fromURI);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fromURI, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string, so listeners have to map it back with
		// valueOf.
		intent.putExtra("com.melrevik.danseorienhty.extra.STATUS", status.name());
		intent.putExtra("com.melrevik.danseorienhty.extra.FILE", fromURI);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melrevik.danseorienhty.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.danseorienhty.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The whole map is parceled into the saver intent, which requires the store to be an
	 * AudioCacheMap. The name is recorded in savingFile so the saver's reply can be matched to it.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Repeating a request for the file already being saved is ignored until its reply
			// clears savingFile.
			if (cache != null && !filename.equals(savingFile))
			{
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				saverIntent.putExtra("com.melrevik.danseorienhty.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saverIntent.putExtra("com.melrevik.danseorienhty.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				this.startService(saverIntent);
			}
		}
	}

	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Repeating a request for the file already loading is ignored, which stops duplicate
			// loader runs.
			if (cache != null && !filename.equals(loadingFile))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.melrevik.danseorienhty.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				this.startService(loaderIntent);

				// Clearing pendingFile here keeps a later saver reply from loading this file a
				// second time.
				if (filename.equals(pendingFile))
				{
					pendingFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service, so bound clients call its public
		// methods directly.
		return new ServiceBinder<>(this);
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On API 33 and later the receivers are registered as not exported, so broadcasts from
		// other apps are not delivered to them; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(receiver, filter);
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		/**
		 * Each branch ignores URIs that are missing from the current map, for example after
		 * another cache file has been loaded. DOWNLOADING is tested with a separate if, but an
		 * action matches at most one branch, so only one branch runs.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.melrevik.danseorienhty.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");
				if (fromURI == null || fromURI.length() == 0 || !cache.contains(fromURI))
				{
					return;
				}
				String toPath = intent.getStringExtra("com.melrevik.danseorienhty.extra.TO_PATH");

				// The entry is updated first, then DOWNLOADING is rebroadcast with the target
				// path.
				cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
				broadcastDownloading(fromURI, toPath);
			}

			if ("com.melrevik.danseorienhty.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");
				if (fromURI == null || fromURI.length() == 0 || !cache.contains(fromURI))
				{
					return;
				}
				String toPath = intent.getStringExtra("com.melrevik.danseorienhty.extra.TO_PATH");
				// The entry is marked complete before its status becomes DOWNLOADED, and the
				// autoplay flag from the downloader is passed on in the broadcast.
				cache.setComplete(fromURI, true);
				cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", false);
				broadcastDownloaded(fromURI, toPath, autoplay);
			}
			else if ("com.melrevik.danseorienhty.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");
				if (fromURI == null || fromURI.length() == 0 || !cache.contains(fromURI))
				{
					return;
				}
				cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
			}
			else if ("com.melrevik.danseorienhty.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");

				if (fromURI == null || fromURI.length() == 0 || !cache.contains(fromURI))
				{
					return;
				}
				// The entry becomes ERROR; a non-empty downloader message is rebroadcast with the
				// URI, otherwise a bare error is sent.
				cache.setStatus(fromURI, CacheItem.Status.ERROR);
				// Get the downloader's error message
				String message = intent.getStringExtra("com.melrevik.danseorienhty.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					broadcastError(fromURI, message);
				}
				else
				{
					broadcastError();
				}
			}
		}

	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Replies are accepted only for the name in loadingFile, so stale replies from an
			// earlier load are dropped. On LOADED, the parceled map replaces the current one, and
			// any entries not already saved are dropped with it.
			if ("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFile))
				{
					loadedFile = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.melrevik.danseorienhty.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFile))
					{
						pendingFile = "";
					}

					// The new map has no listener yet, so the same forwarding listener that
					// onCreate sets up is attached again.
					cache.setListener(new AudioCacheStore.StatusListener()
					{
						@Override
						public final void onStatusChanged(String fromURI, CacheItem.Status status)
						{
							broadcastStatusChange(fromURI, status);

							if (listener != null)
							{
								listener.onStatusChanged(fromURI, status);
							}
						}
					});

					broadcastLoaded(fileName);

					// The flags are cleared only after LOADED is broadcast, so a loadCache call
					// for this name during the broadcast is still ignored.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}

	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// After SAVED, CANCELLED or ERROR for the file being saved, any pending file is
			// loaded, so a switch goes ahead even when the save fails.
			if ("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastSaved(fileName);
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	@Override
	public void onCreate()
	{
		// The field initializer has already made a map, so it is replaced only if it is null or
		// the shared EMPTY_CACHE instance.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap();
		}

		// Every status change from the map is rebroadcast as STATUS_CHANGE and then passed to the
		// outside listener.
		cache.setListener(new AudioCacheStore.StatusListener()
		{
			@Override
			public final void onStatusChanged(String fromURI, CacheItem.Status status)
			{
				broadcastStatusChange(fromURI, status);

				if (listener != null)
				{
					listener.onStatusChanged(fromURI, status);
				}
			}
		});

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melrevik.danseorienhty.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melrevik.danseorienhty.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melrevik.danseorienhty.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melrevik.danseorienhty.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerLocalReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melrevik.danseorienhty.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerLocalReceiver(saverReceiver, filter);
			// The flags are reset along with registration, so no save or load from before counts
			// as in flight.
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melrevik.danseorienhty.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerLocalReceiver(loaderReceiver, filter);
			loading = false;
			loadingFile = "";
		}
	}

	/**
	 * The receivers are unregistered first, so the reply to the final save below is never handled
	 * here. savingFile is cleared first, so the same-name check in saveCache cannot skip the final
	 * save. The map is parceled into that save before the field is set to null.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		saveCache(loadedFile);

		if (cache != null)
		{
			// The listener is detached so later changes to the map no longer reach this service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to the default file
		// name when none is given, and DOWNLOAD and DELETE read their extras and call the public
		// methods.
		String intentAction = intent.getAction();

		if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.START"))
		{
		}
		else if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.SAVE_CACHE"))
		{
			// Get the cache file name from the extras
			String filename = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

			if (filename == null || filename.length() == 0)
			{
				filename = "com.melrevik.danseorienhty_cache.dat";
			}

			saveCache(filename);
		}
		else if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.LOAD_CACHE"))
		{
			// Get the cache file name from the extras
			String filename = intent.getStringExtra("com.melrevik.danseorienhty.extra.FILENAME");

			if (filename == null || filename.length() == 0)
			{
				filename = "com.melrevik.danseorienhty_cache.dat";
			}

			loadCache(filename);
		}
		else if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.SET_ITEM"))
		{
		}
		else if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melrevik.danseorienhty.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", false);

			download(uri, overwrite, autoplay);
		}
		else if (intentAction.equals("com.melrevik.danseorienhty.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.melrevik.danseorienhty.extra.FROM_URI");
			deleteCachedFile(fromURI);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are waiting.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

}
