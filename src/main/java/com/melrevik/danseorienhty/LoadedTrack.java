package com.melrevik.danseorienhty;

import android.net.Uri;

// SKELETON: to be completed (issue 6)
final class LoadedTrack {
	final AudioItem item;
	final Uri uri;

	LoadedTrack(AudioItem item, Uri uri) {
		this.item = item;
		this.uri = uri;
	}
}
