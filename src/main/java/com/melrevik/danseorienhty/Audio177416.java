package com.melrevik.danseorienhty;

import android.app.Activity;

// SKELETON: to be completed (issue 7)
public class Audio177416 extends Activity {
	String errorText;
	String audioName, artist, album, genre, comment, filePath;
	boolean hasTrackInfo;

	void clearTextViews() {
	}

	void setTextViews() {
	}

	void updateLoopView() {
	}

	void onTrackLoaded(AudioItem item, LoadedTrack track) {
	}
}
