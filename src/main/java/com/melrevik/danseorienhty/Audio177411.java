package com.melrevik.danseorienhty;

import android.app.Activity;

// SKELETON: to be completed (issue 8)
public class Audio177411 extends Activity {
	String loadMessage;
	String infoTitle, infoArtist, infoAlbum, infoComment, infoExtra, infoDescription;
	boolean trackInfoShown;

	void saveState() {
	}

	void restoreState() {
	}

	void resolveSelection() {
	}

	void onTrackLoaded(AudioItem item, LoadedTrack track) {
	}
}
