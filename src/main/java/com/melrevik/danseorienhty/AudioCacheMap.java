package com.melrevik.danseorienhty;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The cache as a map of URI to CacheItem, with the directory its files go to. It travels to the
 * saver and back from the loader as a Parcelable, and is kept on disk as a serialized map.
 */
final class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Keyed by the full URI. item() adds an entry on the first write to a URI.
	 */
	private HashMap<String, CacheItem> items = new HashMap<>();
	private String cacheDir = "";
	private StatusListener listener;

	AudioCacheMap() {
	}

	/**
	 * Only the setters go through here; the getters never add entries.
	 */
	private CacheItem item(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public void setItemSize(String fromURI, int contentLength) {
		item(fromURI).size = contentLength;
	}

	@Override
	public void setItemStatusAndSize(String fromURI, int contentLength, CacheItem.Status status) {
		// The size is set first, so a listener told of the status already finds the new size.
		setItemSize(fromURI, contentLength);
		setStatus(fromURI, status);
	}

	// The listener hears only a status that differs from the one held
	@Override
	public void setStatus(String fromURI, CacheItem.Status status) {
		CacheItem item = item(fromURI);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromURI, status);
			}
		}
	}

	@Override
	public void setFilePath(String fromURI, String toPath) {
		item(fromURI).fileName = toPath;
	}

	@Override
	public void setComplete(String fromURI, boolean complete) {
		item(fromURI).complete = complete;
	}

	@Override
	public boolean contains(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public boolean isCached(String fromURI) {
		CacheItem item = items.get(fromURI);
		// An entry can exist while its download is still under way. Only a complete one counts.
		return item != null && item.complete;
	}

	@Override
	public CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// An unknown URI reads as CacheItem.empty(), so callers need no null check.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheItem.Status getStatus(String fromURI) {
		return getItem(fromURI).status;
	}

	@Override
	public String getPath(String fromURI) {
		String name = getFileName(fromURI);
		// No file name gives an empty path, not the bare directory.
		return name.length() > 0 ? new File(getCacheDirPath(), name).getPath() : "";
	}

	@Override
	public String getFileName(String fromURI) {
		return getItem(fromURI).fileName;
	}

	// The URI's hash keeps names of equal last segments apart; the segment keeps the file's extension
	@Override
	public String generateFileName(String fromURI) {
		String segment = Uri.parse(fromURI).getLastPathSegment();
		// For example, a hash of 1a2b and a segment of "song.mp3" give "1a2b_song.mp3". A negative
		// hash gives eight hex digits, and a URI with no segment gives the hash alone.
		return Integer.toHexString(fromURI.hashCode()) + (segment != null ? "_" + segment : "");
	}

	// Taken from the app's context on first use, as NetworkUtils does; empty while that is unset
	@Override
	public String getCacheDirPath() {
		if (cacheDir.length() == 0 && InterstitialHelperBase.appContext != null) {
			cacheDir = new File(InterstitialHelperBase.appContext.getCacheDir(), "audio").getPath();
		}
		return cacheDir;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		// The directory comes first, then the map. readFrom reads them in this order.
		objects.writeObject(cacheDir);
		objects.writeObject(items);
		// Flushed, not closed, because the caller owns the stream and closes it.
		objects.flush();
	}

	@SuppressWarnings("unchecked")
	static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream objects = new ObjectInputStream(in);
		AudioCacheMap map = new AudioCacheMap();
		// Read in writeTo's order. The new map has no listener.
		map.cacheDir = (String) objects.readObject();
		map.items = (HashMap<String, CacheItem>) objects.readObject();
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// The listener stays behind: whoever takes the map sets its own
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in the order createFromParcel reads.
		out.writeString(cacheDir);
		out.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.cacheDir = in.readString();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
