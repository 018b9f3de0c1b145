package com.melrevik.danseorienhty;

/**
 * What the audio cache keeps for each URI it downloads: the file it goes to, its size and status,
 * and whether that file is complete.
 */
interface AudioCacheStore {
	/**
	 * AudioCacheMap calls this only when a URI's status actually changes.
	 */
	interface StatusListener {
		void onStatusChanged(String fromURI, CacheItem.Status status);
	}

	void setItemSize(String fromURI, int contentLength);
	void setItemStatusAndSize(String fromURI, int contentLength, CacheItem.Status status);
	void setStatus(String fromURI, CacheItem.Status status);
	// Takes a name from generateFileName: the file lies in the cache directory
	void setFilePath(String fromURI, String toPath);
	void setComplete(String fromURI, boolean complete);
	boolean contains(String fromURI);
	// True when the URI's file was downloaded whole (and not deleted since)
	boolean isCached(String fromURI);
	/**
	 * AudioCacheMap never returns null here: an unknown URI gives an empty item.
	 */
	CacheItem getItem(String fromURI);
	CacheItem.Status getStatus(String fromURI);
	// The file's full path, empty when it has none
	String getPath(String fromURI);
	String getFileName(String fromURI);
	/**
	 * Derives a name from the URI but does not store it; setFilePath does.
	 */
	String generateFileName(String fromURI);
	String getCacheDirPath();
	void setListener(StatusListener listener);
}
