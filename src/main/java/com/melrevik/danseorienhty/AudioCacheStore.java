package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 5)
interface AudioCacheStore {
	interface StatusListener {
		void onStatusChanged(String fromURI, CacheItem.Status status);
	}

	void setItemSize(String fromURI, int contentLength);
	void setItemStatusAndSize(String fromURI, int contentLength, CacheItem.Status status);
	void setStatus(String fromURI, CacheItem.Status status);
	void setFilePath(String fromURI, String toPath);
	void setComplete(String fromURI, boolean complete);
	boolean contains(String fromURI);
	boolean isCached(String fromURI);
	CacheItem getItem(String fromURI);
	CacheItem.Status getStatus(String fromURI);
	String getPath(String fromURI);
	String getFileName(String fromURI);
	String generateFileName(String fromURI);
	String getCacheDirPath();
	void setListener(StatusListener listener);
}
