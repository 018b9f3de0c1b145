package com.melrevik.danseorienhty;

final class AudioTrackCallback implements TrackLoader.Callback {
	final AudioItem item;
	final Audio177416 owner;

	AudioTrackCallback(Audio177416 audioComponent, AudioItem audioItem) {
		this.owner = audioComponent;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		owner.onTrackLoaded(item, track);
	}

	@Override
	public final void onError(String playlistId, int errorId) {
		// Only errors -3 and -1 record the playlist ID as the owner's error text. Every other code
		// is ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.errorText = playlistId;
			break;

		default:
			break;
		}
	}

}
