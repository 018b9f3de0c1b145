package com.melrevik.danseorienhty;

import java.io.Serializable;

/**
 * One cached URI: the name of its file in the cache directory, its size, its download status and
 * whether the file holds the whole download.
 */
final class CacheItem implements Serializable {
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	/**
	 * Empty rather than null until a file name is set.
	 */
	String fileName = "";
	int size;
	Status status = Status.NONE;
	boolean complete;

	/**
	 * A fresh item: no file name, size 0, status NONE and not complete.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
