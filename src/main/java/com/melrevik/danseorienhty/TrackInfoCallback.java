/*
 * Receives fetched TrackInfo for an item and fills the owner's info fields, using empty strings
 * when the info is null, then restores state and opens dialog 2.
 */
package com.melrevik.danseorienhty;

final class TrackInfoCallback
	implements TrackInfoListener {
	
	final AudioItem item;
	final Audio177411 owner;
	
	TrackInfoCallback(Audio177411 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close wait dialog
		owner.removeDialog(3);
		owner.saveState();
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoComment = info.comment;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoComment = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.resolveSelection();
		owner.trackInfoShown = true;
		// Restore runs after the fields are set here, whereas ShowTrackInfoRunnable restores
		// before setting them.
		owner.restoreState();
		owner.showDialog(2);
	}
}
