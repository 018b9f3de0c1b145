package com.melrevik.danseorienhty;

/**
 * The playlist managers' status, stored by name in their shared preferences.
 */
enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant loses the statuses already saved under it.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
