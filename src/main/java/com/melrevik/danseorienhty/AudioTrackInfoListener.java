package com.melrevik.danseorienhty;

final class AudioTrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio177416 owner;

	AudioTrackInfoListener(Audio177416 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// switch off the progress dialog
		owner.removeDialog(3);
		// set the tvInfo fields
		owner.clearTextViews();
		owner.audioName = item.name;
		// A null trackInfo blanks artist, album and genre instead of leaving the previous track's
		// values.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.comment = "";
		owner.filePath = item.path;
		// set the tvInfo to the right values
		owner.setTextViews();
		// Set before updateLoopView, so the loop view sees the track info as present.
		owner.hasTrackInfo = true;
		owner.updateLoopView();
		// show the info dialog
		owner.showDialog(2);
	}

}
