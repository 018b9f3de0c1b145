package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 5)
final class CacheItem {
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	static CacheItem empty() {
		return new CacheItem();
	}
}
