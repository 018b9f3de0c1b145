/*
 * Stand-in for the interstitial ad network's SDK, which is not rebuilt here: an ad loads at once
 * and shows as a plain placeholder dialog, closed with its button or cancelled with back.
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;

public final class InterstitialAd {
    public interface Listener {
        void onClosed();

        void onCancelled();
    }

    private boolean loaded;

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // An ad shows once; the next one needs another load.
    public void show(Activity activity, Listener listener) {
        loaded = false;
        new AlertDialog.Builder(activity)
                .setMessage("Advertisement")
                .setPositiveButton("Close", (dialog, which) -> listener.onClosed())
                .setOnCancelListener(dialog -> listener.onCancelled())
                .show();
    }
}
