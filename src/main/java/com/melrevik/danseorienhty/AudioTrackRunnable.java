package com.melrevik.danseorienhty;

final class AudioTrackRunnable implements Runnable {
	final AudioItem item;
	final Audio177416 owner;

	AudioTrackRunnable(Audio177416 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove the progress dialog
		owner.removeDialog(3);
		// clear the display
		owner.clearTextViews();
		// Fills only name and path and blanks the other fields, for when no track info is
		// available.
		owner.audioName = item.name;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.filePath = item.path;
		// set the tvInfo to the right values
		owner.setTextViews();
		owner.hasTrackInfo = true;
		// Set before updateLoopView, as in the info listener, so the loop view shows the new flag.
		owner.updateLoopView();
		// show the info dialog
		owner.showDialog(2);
	}
}
