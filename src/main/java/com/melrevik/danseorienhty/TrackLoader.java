package com.melrevik.danseorienhty;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Resolves an AudioItem into a playable local source and reads its info, off the main thread;
 * results come back on the main thread.
 */
final class TrackLoader {
	interface Callback {
		void onLoaded(LoadedTrack track);

		void onError(String message, int errorCode);
	}

	// The source does not exist (no such raw resource or file)
	static final int ERROR_NOT_FOUND = -1;
	// Any other failure
	static final int ERROR_FAILED = -2;
	// A remote track that is not in the cache
	static final int ERROR_NOT_CACHED = -3;

	final Context context;
	final AudioCacheStore cache;
	final String baseUrl;
	/**
	 * Every result is posted through this handler.
	 */
	final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Without a cache, a path that is not a raw resource is taken as a local file.
	 */
	TrackLoader(Context context) {
		this(context, null, null);
	}

	TrackLoader(Context context, AudioCacheStore cache, String baseUrl) {
		this.context = context;
		this.cache = cache;
		this.baseUrl = baseUrl;
	}

	void load(AudioItem item, Callback callback, Runnable onFailed) {
		new Thread(() -> {
			Uri found = null;
			// Stays NOT_FOUND unless a branch below changes it.
			int code = ERROR_NOT_FOUND;
			String message = "No such track: " + item.path;
			try {
				Uri uri = Uri.parse(item.path);
				// getIdentifier gives 0 when the app has no raw resource of that name.
				if ("android.resource".equals(uri.getScheme())) {
					// A raw resource of the app plays as it is
					if (context.getResources().getIdentifier(uri.getLastPathSegment(), "raw", context.getPackageName()) != 0)
						found = uri;
				} else if (cache != null) {
					// A remote track plays only from its cached file
					String from = baseUrl + item.path;
					File file = cache.isCached(from) ? new File(cache.getPath(from)) : null;
					if (file != null && file.exists())
						found = Uri.fromFile(file);
					// Set even when the file is found; the code is used only when nothing is.
					code = ERROR_NOT_CACHED;
					message = "Not in the cache: " + from;
				} else if (new File(item.path).exists()) {
					found = Uri.fromFile(new File(item.path));
				}
			} catch (RuntimeException e) {
				code = ERROR_FAILED;
				message = String.valueOf(e.getMessage());
			}
			final Uri uri = found;
			final int errorCode = code;
			final String errorMessage = message;
			// Exactly one of onLoaded or onError runs, and onFailed runs only after onError.
			main.post(() -> {
				if (uri != null) {
					callback.onLoaded(new LoadedTrack(item, uri));
				} else {
					callback.onError(errorMessage, errorCode);
					// Ends the load, so the screen closes its wait dialog
					onFailed.run();
				}
			});
		}).start();
	}

	void readInfo(LoadedTrack track, TrackInfoListener listener, Runnable noInfo) {
		new Thread(() -> {
			final TrackInfo info;
			// close() can throw IOException, hence the catch below.
			try (MediaMetadataRetriever reader = new MediaMetadataRetriever()) {
				reader.setDataSource(context, track.uri);
				String artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String genre = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				// The reader has no comment key; the writer is the nearest free-text field it has
				String comment = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
				info = artist == null && album == null && genre == null && comment == null ? null
						: new TrackInfo(artist, album, genre, comment);
			} catch (IOException | RuntimeException e) {
				// A source the reader cannot open gives noInfo, not a null to the listener.
				main.post(noInfo);
				return;
			}
			main.post(() -> listener.onTrackInfo(info));
		}).start();
	}
}
