package com.melrevik.danseorienhty;

import android.content.Context;

// SKELETON: to be completed (issue 6)
final class TrackLoader {
	interface Callback {
		void onLoaded(LoadedTrack track);

		void onError(String message, int errorCode);
	}

	TrackLoader(Context context) {
	}

	TrackLoader(Context context, AudioCacheStore cache, String baseUrl) {
	}

	void load(AudioItem item, Callback callback, Runnable onFailed) {
	}

	void readInfo(LoadedTrack track, TrackInfoListener listener, Runnable noInfo) {
	}
}
