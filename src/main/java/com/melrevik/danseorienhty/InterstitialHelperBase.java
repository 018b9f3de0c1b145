/*
 * Provides a base for interstitial ad helpers that run a caller's action around showing an ad,
 * with the timing chosen by the subclass's getState value. tryShow stores the action and may run
 * it before or after show, while onComplete and onCancel may run it when the ad closes. Each run
 * clears the action, so it runs at most once per store. Separately, one static broadcast receiver,
 * managed by static register and unregister methods, captures the audio item that was playing when
 * the audio service reports Paused, but only while awaitingItem is set.
 */
package com.melrevik.danseorienhty;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled;

    static Context appContext;
    static boolean active = false;

    /**
     * When true, the next Paused broadcast stores its item in currentItem and clears this flag, so
     * only one item is captured per request.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;

    /**
     * Non-null only while registered, which lets registerReceiver skip duplicate registrations and
     * unregisterReceiver do nothing when none exists.
     */
    private static AudioServiceReceiver receiver = null;

    // Remembers the item that was playing when the audio service paused.
    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                    String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                    // valueOf throws if the state extra is null or not a State name.
                    AudioService.State serviceState = AudioService.State.valueOf(state);
                    switch (serviceState) {
                        case Paused:
                            if (InterstitialHelperBase.awaitingItem) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                                InterstitialHelperBase.awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public InterstitialHelperBase() {
        this.enabled = true;
    }

    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // Unregistering a receiver not registered with this context throws
                // IllegalArgumentException; it is logged and the reference is still cleared so a
                // later registration can proceed.
                ex.printStackTrace();
            }

            receiver = null;
        }
    }

    private Runnable pendingAction;

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    // The state decides when the pending action runs: before showing, after showing, or when the ad closes.
    public final boolean tryShow(Activity activity, Runnable viewAd) {
        this.pendingAction = viewAd;
        if (getState() == AdDisplayState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        boolean result = show(activity);
        // A failed show runs the action immediately so it is not lost when no ad appears; under
        // RUN_BEFORE_SHOW it already ran and was cleared, so it cannot run twice.
        if (!result || getState() == AdDisplayState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        return result;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean show(Activity activity);

    protected final void onComplete() {
        if (getState() == AdDisplayState.RUN_ON_COMPLETE || getState() == AdDisplayState.RUN_ON_COMPLETE_OR_CANCEL) {
            runPendingAction();
        }
        // The refresh happens on every completion, whether or not the state let the action run.
        AdManager.refresh();
    }

    protected void onHide(Activity activity) {}

    protected final void onCancel() {
        if (getState() == AdDisplayState.RUN_ON_COMPLETE_OR_CANCEL) {
            runPendingAction();
        }
        AdManager.refresh();
    }
}
