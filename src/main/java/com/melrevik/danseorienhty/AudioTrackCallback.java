package com.melrevik.danseorienhty;

final class AudioTrackCallback implements TrackLoader.Callback {
	final AudioItem item;
	final Audio177416 owner;

	AudioTrackCallback(Audio177416 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		owner.onTrackLoaded(item, track);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only a track that is not cached or not found records the message as the owner's error
		// text. Every other code is ignored.
		switch (errorCode) {
		case TrackLoader.ERROR_NOT_CACHED:
		case TrackLoader.ERROR_NOT_FOUND:
			owner.errorText = message;
			break;

		default:
			break;
		}
	}

}
