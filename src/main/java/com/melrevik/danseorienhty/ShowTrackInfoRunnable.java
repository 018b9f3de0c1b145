/*
 * Fills the owner's info fields from the item alone, then marks track info as shown and opens
 * dialog 2.
 */
package com.melrevik.danseorienhty;

final class ShowTrackInfoRunnable
	implements Runnable {
	
	final AudioItem item;
	final Audio177411 owner;
	
	ShowTrackInfoRunnable(Audio177411 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close wait dialog
		owner.removeDialog(3);
		owner.saveState();
		owner.restoreState();
		owner.infoTitle = item.title;
		// Empty strings replace values left from an earlier track.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.resolveSelection();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
