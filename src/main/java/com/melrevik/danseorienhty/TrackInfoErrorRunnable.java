package com.melrevik.danseorienhty;

import android.widget.Toast;

/**
 * Run when track info cannot be fetched; closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable
	implements Runnable {
	
	final Audio177411 owner;
	
	TrackInfoErrorRunnable(Audio177411 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Just 2 things to be done :
		// Close wait dialog
		owner.removeDialog(3);
		// Alert user that we couldn't get extra information indeed
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
