package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 4)
interface PlaybackControls {
	enum Action { PLAY, PAUSE, STOP, SEEK_TO }

	boolean isActionSupported(Action action);

	void seekTo(int position);
}
