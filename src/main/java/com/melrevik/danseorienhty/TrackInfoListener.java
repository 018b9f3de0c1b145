package com.melrevik.danseorienhty;

/**
 * Receives a track's info on the main thread; null when the track holds no metadata.
 */
interface TrackInfoListener {
	/**
	 * info is null, never a TrackInfo with all four fields empty, when the track has no metadata.
	 */
	void onTrackInfo(TrackInfo info);
}
