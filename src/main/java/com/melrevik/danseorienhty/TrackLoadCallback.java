package com.melrevik.danseorienhty;

/**
 * Forwards track load results to the owner; messages only for codes -3 and -1 are stored, others
 * ignored.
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
			case -3:
				owner.loadMessage = resultMsg;
				break;
			case -1:
				owner.loadMessage = resultMsg;
				break;
		}
	}
}
