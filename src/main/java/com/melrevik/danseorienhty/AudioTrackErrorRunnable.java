/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be fetched.
 */
package com.melrevik.danseorienhty;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	final Audio177416 owner;

	AudioTrackErrorRunnable(Audio177416 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
