package com.melrevik.danseorienhty;

/**
 * The transport controls of a player, and which of them its state allows now.
 */
interface PlaybackControls {
	enum Action { PLAY, PAUSE, STOP, SEEK_TO }

	/**
	 * Ask before calling a control, since the player's state decides which of them are allowed.
	 */
	boolean isActionSupported(Action action);

	void start();

	void pause();

	void stop();

	void seekTo(int position);
}
