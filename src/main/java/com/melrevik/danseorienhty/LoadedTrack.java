package com.melrevik.danseorienhty;

import android.net.Uri;

/**
 * A track resolved into a playable local source.
 */
final class LoadedTrack {
	final AudioItem item;
	/**
	 * Either the app's android.resource URI or a file URI in the cache or on disk.
	 */
	final Uri uri;

	LoadedTrack(AudioItem item, Uri uri) {
		this.item = item;
		this.uri = uri;
	}
}
