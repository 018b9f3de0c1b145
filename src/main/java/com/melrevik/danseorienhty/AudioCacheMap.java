package com.melrevik.danseorienhty;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be completed (issue 5)
final class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	@Override public void setItemSize(String fromURI, int contentLength) { }
	@Override public void setItemStatusAndSize(String fromURI, int contentLength, CacheItem.Status status) { }
	@Override public void setStatus(String fromURI, CacheItem.Status status) { }
	@Override public void setFilePath(String fromURI, String toPath) { }
	@Override public void setComplete(String fromURI, boolean complete) { }
	@Override public boolean contains(String fromURI) { return false; }
	@Override public boolean isCached(String fromURI) { return false; }
	@Override public CacheItem getItem(String fromURI) { return CacheItem.empty(); }
	@Override public CacheItem.Status getStatus(String fromURI) { return CacheItem.Status.NONE; }
	@Override public String getPath(String fromURI) { return ""; }
	@Override public String getFileName(String fromURI) { return ""; }
	@Override public String generateFileName(String fromURI) { return ""; }
	@Override public String getCacheDirPath() { return ""; }
	@Override public void setListener(StatusListener listener) { }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { }

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
		@Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
