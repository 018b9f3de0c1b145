package com.melrevik.danseorienhty;

/**
 * Forwards track load results to the owner; messages only for a track that is not cached or not
 * found are stored, others ignored.
 */
final class TrackLoadCallback
	implements TrackLoader.Callback {
	
	final AudioItem item;
	final Audio177411 owner;
	
	TrackLoadCallback(Audio177411 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadedTrack result) {
		owner.onTrackLoaded(item, result);
	}
	
	@Override
	public final void onError(String resultMsg, int errorCode) {
		switch (errorCode) {
			case TrackLoader.ERROR_NOT_CACHED:
				owner.loadMessage = resultMsg;
				break;
			case TrackLoader.ERROR_NOT_FOUND:
				owner.loadMessage = resultMsg;
				break;
		}
	}
}
