package com.melrevik.danseorienhty;

import adnetwork.InterstitialAd;
import android.app.Activity;

/**
 * The app's interstitial: the ad network's ad, shown while the soundboard waits paused.
 */
final class InterstitialHelper extends InterstitialHelperBase {
	private final InterstitialAd ad = new InterstitialAd();
	private final int displayState;

	InterstitialHelper(int displayState) {
		this.displayState = displayState;
	}

	void load() {
		ad.load();
	}

	@Override
	protected int getState() {
		return displayState;
	}

	@Override
	protected boolean canShow(Activity activity) {
		// The activity plays no part; only the enabled flag and a loaded ad count.
		return enabled && isLoaded();
	}

	@Override
	protected boolean isLoaded() {
		return ad.isLoaded();
	}

	// The soundboard pauses first; the receiver keeps the item it paused.
	@Override
	protected boolean show(Activity activity) {
		if (!canShow(activity))
			return false;
		// Set before the pause is asked for, so the receiver can clear it when it records the
		// pause.
		awaitingItem = true;
		activity.startService(Audio177416.soundboardIntent(activity, "PAUSE_IF_PLAYING", null));
		ad.show(activity, new InterstitialAd.Listener() {
			@Override
			public void onClosed() {
				// Closed and cancelled both end in onHide, so a paused sound resumes either way.
				onComplete();
				onHide(activity);
			}

			@Override
			public void onCancelled() {
				onCancel();
				onHide(activity);
			}
		});
		return true;
	}

	// Resumes the sound only when the receiver recorded a pause since the ad showed.
	@Override
	protected void onHide(Activity activity) {
		if (!awaitingItem)
			activity.startService(Audio177416.soundboardIntent(activity, "PLAY_IF_PAUSED", currentItem));
		// Cleared every time, so the next show starts with no pause pending.
		awaitingItem = false;
	}
}
