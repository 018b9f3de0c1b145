package com.melrevik.danseorienhty;

/**
 * When an interstitial helper runs its pending action.
 */
final class AdDisplayState {
	/**
	 * The helper is given one of these when it is made; AdManager uses RUN_ON_COMPLETE_OR_CANCEL.
	 */
	static final int RUN_BEFORE_SHOW = 0;
	static final int RUN_AFTER_SHOW = 1;
	static final int RUN_ON_COMPLETE = 2;
	static final int RUN_ON_COMPLETE_OR_CANCEL = 3;

	private AdDisplayState() {
	}
}
