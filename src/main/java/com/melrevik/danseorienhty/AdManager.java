package com.melrevik.danseorienhty;

import android.app.Activity;

/**
 * Holds the app's one interstitial helper and loads its ads.
 */
final class AdManager {
	/**
	 * Shared by every screen: made on the first helper() call and kept for the life of the
	 * process.
	 */
	private static InterstitialHelper helper;

	private AdManager() {
	}

	// The app's helper runs its action when the ad closes or is cancelled, so the user always
	// gets where they asked to go.
	static InterstitialHelperBase helper(Activity activity) {
		if (helper == null) {
			helper = new InterstitialHelper(AdDisplayState.RUN_ON_COMPLETE_OR_CANCEL);
			helper.load();
		}
		return helper;
	}

	/**
	 * Does nothing until helper() has made the helper, so no ad loads before then.
	 */
	static void refresh() {
		if (helper != null)
			helper.load();
	}
}
